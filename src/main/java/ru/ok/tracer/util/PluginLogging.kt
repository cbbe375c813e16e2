/*
 * Picks Gradle log levels for plugin messages: INFO for summaries and DEBUG for details, both
 * raised to LIFECYCLE when louder logging is on.
 */
package ru.ok.tracer.util

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.logging.LogLevel

private const val LOUDER_LOGGING_PROPERTY = "tracer-plugin.louder-logging"

/**
 * An absent property gives false; otherwise only the text true, in any case, turns it on.
 */
private fun isLouderLogging(project: Project): Boolean = project.findProperty(LOUDER_LOGGING_PROPERTY)?.toString()?.toBoolean() ?: false

val Project.summaryLevel: LogLevel
    get() = if (isLouderLogging(this)) LogLevel.LIFECYCLE else LogLevel.INFO

val Project.detailLevel: LogLevel
    get() = if (isLouderLogging(this)) LogLevel.LIFECYCLE else LogLevel.DEBUG

val Task.summaryLevel: LogLevel
    get() = project.summaryLevel

val Task.detailLevel: LogLevel
    get() = project.detailLevel
