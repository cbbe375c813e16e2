/*
 * A Gradle task that turns one manifest model into a single Java source file under outDir, which
 * the variant then compiles.
 */
package ru.ok.tracer.manifest

import com.squareup.javapoet.JavaFile
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

public abstract class GenerateTracerManifestSourcesTask : DefaultTask() {

    @get:Input
    public abstract val manifest: Property<BaseTracerManifestModel>

    @get:OutputDirectory
    public abstract val outDir: DirectoryProperty

    @TaskAction
    public fun write() {
        // Read once at execution; because the model is an @Input, a change in any of its fields
        // makes the task run again.
        val manifest = manifest.get()
        // The class goes in the namespace package, where generatedClassName says it is.
        JavaFile.builder(manifest.namespace, createTracerLiteManifestSpec(manifest))
            .build()
            .writeTo(outDir.asFile.get())
    }
}
