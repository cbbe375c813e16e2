/*
 * Stand-in for the Android Gradle Plugin's variant API, which no registry serves: the types and
 * members that the tracer plugin calls, and no others. stubs.android is the host that implements
 * them.
 */
package com.android.build.api.variant

import com.android.build.api.artifact.SingleArtifact
import java.io.Serializable
import org.gradle.api.Task
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * AGP's AndroidComponentsExtension is generic over its DSL, builder and variant types, and its
 * beforeVariants and onVariants take a VariantSelector first, defaulting to all variants; here
 * there is neither.
 */
interface AndroidComponentsExtension {
    /** Runs for every variant the build declares, before any is made. */
    fun beforeVariants(callback: (VariantBuilder) -> Unit)

    /** Runs for every enabled variant. */
    fun onVariants(callback: (Variant) -> Unit)
}

interface VariantBuilder {
    var enable: Boolean
}

interface Variant {
    val name: String
    val buildType: String?
    /** Dimension to flavor, in dimension order. */
    val productFlavors: List<Pair<String, String>>
    val namespace: Provider<String>
    val resValues: MapProperty<ResValue.Key, ResValue>
    val sources: Sources
    val artifacts: Artifacts

    fun makeResValueKey(type: String, name: String): ResValue.Key
}

interface ApplicationVariant : Variant {
    val applicationId: Provider<String>
    val outputs: List<VariantOutput>
}

interface LibraryVariant : Variant

interface VariantOutput {
    val versionName: Property<String>
    val versionCode: Property<Int>
}

class ResValue(val value: String) : Serializable {
    interface Key
}

interface Sources {
    val java: SourceDirectories?
    val resources: SourceDirectories?
}

interface SourceDirectories {
    /** The task's output, as wiredWith names it, becomes a source folder of the variant. */
    fun <TASK : Task> addGeneratedSourceDirectory(taskProvider: TaskProvider<TASK>, wiredWith: (TASK) -> DirectoryProperty)
}

interface Artifacts {
    fun <T : FileSystemLocation> get(type: SingleArtifact<T>): Provider<T>
}
