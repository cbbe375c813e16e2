/*
 * Stand-in for Gradle's Kotlin DSL (not served by any registry): the reified register that the
 * tracer plugin calls, handing on to Gradle's own TaskContainer.register.
 */
package org.gradle.kotlin.dsl

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

inline fun <reified T : Task> TaskContainer.register(name: String, noinline configuration: T.() -> Unit): TaskProvider<T> =
    register(name, T::class.java, Action { it.configuration() })
