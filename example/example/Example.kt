/*
 * Builds a temporary Android application project with the tracer plugin, points it at a local
 * PluginApiServer and runs assembleRelease from start to end. The app folder and the server's
 * store share one temporary root. Evaluation comes first, because that is when the plugin reads
 * the tracer configs and registers its tasks. The mapping and a native library are then written
 * where the build would leave them, and the plugin's tasks read them when they run.
 */
package example

import java.io.File
import java.nio.file.Files
import stubs.server.PluginApiServer

/**
 * The start: an Android application with the tracer plugin, built against the stand-in plugin API
 * server. It evaluates the project, runs assembleRelease with its dependencies in order and prints
 * what the plugin made and what the server kept.
 */
fun main() {
    val root = Files.createTempDirectory("tracer-example").toFile()
    PluginApiServer("example-plugin-token", root.resolve("server")).use { server ->
        val project = androidProject(root.resolve("app").apply { mkdirs() })
        project.tracer.create("defaultConfig") {
            it.appToken = "example-app-token"
            it.pluginToken = "example-plugin-token"
            // The endpoint comes from the running server, so uploads go to this process and not to
            // a remote service.
            it.experimentalPluginEndpoint = server.endpoint
            it.uploadNativeSymbols = true
        }
        // Only release is minified, so only release gets a mapping UUID and an upload task.
        project.android.variant("debug") { namespace = "com.example.app"; versionName = "1.0"; versionCode = 1 }
        project.android.variant("release") {
            namespace = "com.example.app"; versionName = "1.0"; versionCode = 1; isMinifyEnabled = true
        }
        // Must follow the tracer and variant setup: the plugin reads them here, and the returned
        // map is filled only during this call.
        val variants = project.evaluateVariants()

        // What R8 and the native build would have left for the release variant
        val buildDir = project.layout.buildDirectory.get().asFile
        buildDir.resolve("outputs/mapping/release/mapping.txt").apply { parentFile.mkdirs() }
            .writeText("com.example.app.MainActivity -> a:\n    void onCreate(android.os.Bundle) -> a\n")
        // The JVM's own libjava.so serves as a real ELF library under the x86_64 ABI folder, for
        // the native symbol task to dump and upload.
        File(System.getProperty("java.home"), "lib/libjava.so")
            .copyTo(buildDir.resolve("intermediates/merged_native_libs/release/lib/x86_64/libjava.so"))

        println("Ran: ${project.runTask("assembleRelease").joinToString()}")

        for ((name, variant) in variants) {
            println("\nresValues of $name:")
            variant.resValues.get().forEach { (key, value) -> println("  $key = ${value.value}") }
        }
        val generated = buildDir.resolve("generated")
        generated.walk().filter { it.isFile }.forEach {
            println("\n${it.relativeTo(buildDir)}:\n${it.readText().trimEnd()}")
        }
        println("\nThe server kept:")
        // For each stored file, prints its line count and then its first three lines that are
        // neither blank nor start with #.
        server.storeDir.walk().filter { it.isFile }.forEach { file ->
            val lines = file.readLines()
            println("  ${file.relativeTo(server.storeDir)}: ${lines.size} lines")
            lines.filter { it.isNotBlank() && !it.startsWith("#") }.take(3).forEach { println("    $it") }
        }
    }
    // Runs after use has closed the server, so nothing is still writing into the store folder.
    root.deleteRecursively()
}
