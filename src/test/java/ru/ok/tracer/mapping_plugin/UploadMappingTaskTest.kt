/*
 * Runs the mapping upload task against a local PluginApiServer. It checks what the server stores,
 * the form-data and README left for a manual upload, and how failures surface. release builds a
 * minified release project and writes its mapping.txt before any task runs.
 */
package ru.ok.tracer.mapping_plugin

import example.android
import example.androidProject
import example.evaluateVariants
import example.runTask
import example.tracer
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.util.Properties
import org.gradle.api.Project
import org.gradle.api.UncheckedIOException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.server.PluginApiServer

class UploadMappingTaskTest {
    @TempDir
    lateinit var dir: File

    private val server by lazy { PluginApiServer("plugin-token", File(dir, "server")) }

    @AfterEach
    fun stopServer() = server.close()

    private val mapping = "com.example.app.Main -> a:\n    void run() -> a\n"

    private fun release(configure: TracerConfig.() -> Unit): Project {
        val project = androidProject(File(dir, "app").apply { mkdirs() })
        project.android.variant("release") {
            namespace = "com.example.app"; applicationId = "com.example.app.id"
            versionName = "1.2"; versionCode = 12; isMinifyEnabled = true
        }
        project.tracer.create("defaultConfig") {
            it.appToken = "app-token"; it.pluginToken = "plugin-token"; it.experimentalPluginEndpoint = server.endpoint
            // configure runs last, so a test's settings override these defaults.
            it.configure()
        }
        // Written where the release mapping is expected, before the upload reads it.
        File(project.layout.buildDirectory.get().asFile, "outputs/mapping/release/mapping.txt").apply { parentFile.mkdirs() }.writeText(mapping)
        return project
    }

    private fun formDir(project: Project) = File(project.layout.buildDirectory.get().asFile, "outputs/tracer/release/mapping")

    @Test
    fun `the mapping arrives un-gzipped with the build's fields and the form stays for a manual upload`() {
        val project = release {}
        // The UUID is fixed at evaluation and names the server's folder for this upload.
        val buildUuid = project.evaluateVariants().getValue("release").let {
            it.resValues.get().getValue(it.makeResValueKey("string", "tracer_mapping_uuid")).value
        }
        val ran = project.runTask("assembleRelease")
        assertTrue(ran.indexOf("minifyReleaseWithR8") < ran.indexOf("uploadTracerMappingForRelease"), ran.toString())

        val kept = File(server.storeDir, "mapping/$buildUuid")
        // The stored text equals the original, so the server has undone the gzip used in transit.
        assertEquals(mapping, File(kept, "mapping.txt").readText())
        val fields = Properties().apply { File(kept, "fields.properties").reader().use(::load) }
        // package is the applicationId, not the namespace.
        assertEquals(mapOf("versionName" to "1.2", "versionCode" to "12", "buildUuid" to buildUuid, "package" to "com.example.app.id"), fields.toMap())
        assertTrue(File(formDir(project), "mapping.form-data").length() > 0)
        assertTrue(File(formDir(project), "README.txt").readText().contains("${server.endpoint}/api/mapping/upload"))
    }

    @Test
    fun `a refused token fails the task with the server's reason`() {
        val project = release { pluginToken = "wrong-token" }
        project.evaluateVariants()
        // A refusal from the server becomes an IllegalStateException whose message carries the
        // status and the server's reason.
        val failure = assertThrows<IllegalStateException> { project.runTask("uploadTracerMappingForRelease") }
        assertTrue(failure.message!!.contains("403") && failure.message!!.contains("invalid plugin token"), failure.message)
    }

    @Test
    fun `an unreachable endpoint fails the task unless dontFailOnUploadFailure is set`() {
        // Binding port 0 gets a free port, and closing it right away means connections there are
        // refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val failing = release { experimentalPluginEndpoint = "http://127.0.0.1:$closedPort" }
        failing.evaluateVariants()
        // Gradle hands an IOException of a task action on wrapped
        val failure = assertThrows<UncheckedIOException> { failing.runTask("uploadTracerMappingForRelease") }
        assertTrue(failure.cause is IOException, failure.toString())

        // With dontFailOnUploadFailure the task ends normally and still leaves the form-data; one
        // retry keeps the test short.
        val tolerant = release { experimentalPluginEndpoint = "http://127.0.0.1:$closedPort"; dontFailOnUploadFailure = true; uploadRetryCount = 1 }
        tolerant.evaluateVariants()
        tolerant.runTask("uploadTracerMappingForRelease")
        assertTrue(File(formDir(tolerant), "mapping.form-data").length() > 0)
    }
}
