/*
 * Writes a Java ServiceLoader registration file: under outDir it creates
 * META-INF/services/<manifest interface name>, whose only content is the generated manifest class
 * name.
 */
package ru.ok.tracer.manifest

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

public abstract class GenerateTracerManifestResourcesTask : DefaultTask() {

    @get:Input
    public abstract val manifest: Property<BaseTracerManifestModel>

    @get:OutputDirectory
    public abstract val outDir: DirectoryProperty

    @TaskAction
    public fun write() {
        val manifest = manifest.get()
        val outFile = outDir.asFile.get()
            .resolve("META-INF/services/${manifest.superInterfaceName}")
        // Creates META-INF/services and any missing parents, because writeText fails when the
        // directory does not exist.
        outFile.parentFile.mkdirs()
        outFile.writeText(manifest.generatedClassName)
    }
}
