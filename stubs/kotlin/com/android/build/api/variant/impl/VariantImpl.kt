/*
 * Stand-in for the Android Gradle Plugin's variant classes, which no registry serves: the
 * variants that the host in stubs.android makes from what a build declares.
 */
package com.android.build.api.variant.impl

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.Artifacts
import com.android.build.api.variant.LibraryVariant
import com.android.build.api.variant.ResValue
import com.android.build.api.variant.SourceDirectories
import com.android.build.api.variant.Sources
import com.android.build.api.variant.Variant
import com.android.build.api.variant.VariantOutput
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import stubs.android.DeclaredVariant

abstract class VariantImpl(project: Project, declared: DeclaredVariant) : Variant {
    override val name = declared.name
    override val buildType = declared.buildType
    override val productFlavors = declared.flavors.toList()
    override val namespace: Provider<String> = project.provider { declared.namespace }
    override val resValues = project.objects.mapProperty(ResValue.Key::class.java, ResValue::class.java)
    override val sources = GeneratedSources()
    val isMinifyEnabled = declared.isMinifyEnabled

    // R8 writes the mapping of variant "release" to build/outputs/mapping/release/mapping.txt.
    private val mappingFile = project.layout.buildDirectory.file("outputs/mapping/$name/mapping.txt")

    override val artifacts = object : Artifacts {
        @Suppress("UNCHECKED_CAST")
        override fun <T : FileSystemLocation> get(type: SingleArtifact<T>): Provider<T> = when (type) {
            SingleArtifact.OBFUSCATION_MAPPING_FILE -> mappingFile as Provider<T>
        }
    }

    override fun makeResValueKey(type: String, name: String): ResValue.Key = ResValueKey(type, name)
}

class ApplicationVariantImpl(project: Project, declared: DeclaredVariant) : VariantImpl(project, declared), ApplicationVariant {
    override val applicationId: Provider<String> = project.provider { declared.applicationId ?: declared.namespace }
    override val outputs = listOf<VariantOutput>(object : VariantOutput {
        override val versionName: Property<String> = project.objects.property(String::class.java).value(declared.versionName)
        override val versionCode: Property<Int> = project.objects.property(Int::class.java).value(declared.versionCode)
    })
}

class LibraryVariantImpl(project: Project, declared: DeclaredVariant) : VariantImpl(project, declared), LibraryVariant

data class ResValueKey(val type: String, val name: String) : ResValue.Key

/** Keeps the tasks whose output folders were added, so that the host can build them first. */
class GeneratedSources : Sources {
    val tasks = mutableListOf<TaskProvider<*>>()

    /**
     * wiredWith is never called here: the task is only recorded, its output folder is not set and
     * nothing joins a source set, whereas the Android Gradle Plugin wires that property to a
     * generated folder and adds it to the sources. java and resources below share this one object.
     */
    private val directories = object : SourceDirectories {
        override fun <TASK : Task> addGeneratedSourceDirectory(taskProvider: TaskProvider<TASK>, wiredWith: (TASK) -> DirectoryProperty) {
            tasks += taskProvider
        }
    }
    override val java = directories
    override val resources = directories
}
