/*
 * Runs assembleRelease on an application or library project and checks what the manifest tasks
 * generate. They write a META-INF/services file that names the generated class, and that class's
 * Java source, whose getters return the configured values as literals. generate builds the project
 * and returns the service line and the source text; the three tests check them for the
 * application, library and disabled cases.
 */
package ru.ok.tracer.manifest

import example.android
import example.androidProject
import example.evaluateVariants
import example.runTask
import example.tracer
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GenerateTracerManifestTest {
    @TempDir
    lateinit var dir: File

    /**
     * Returns the service file's name (the interface) joined by = to its text (the implementing
     * class). The class name also gives the source path: com.example.app.TracerApplicationManifest
     * becomes com/example/app/TracerApplicationManifest.java.
     */
    private fun generate(hostPluginId: String, disabled: Boolean = false): Pair<String, String> {
        val project = androidProject(dir, hostPluginId)
        // Only the library manifest returns this as its version name; the application manifest
        // returns the variant's versionName, 1.2.
        project.version = "2.3.4"
        project.android.variant("release") {
            namespace = "com.example.app"; applicationId = "com.example.app.id"
            versionName = "1.2"; versionCode = 12; isMinifyEnabled = true
        }
        project.tracer.create("defaultConfig") {
            it.appToken = "app-token"; it.pluginToken = "plugin-token"; it.environment = "staging"; it.isDisabled = disabled
            // Leaves the mapping upload out of the run, so no server is needed.
            it.uploadMapping = false
        }
        project.evaluateVariants()
        // assemble builds the generated sources and resources handed to the variant
        val ran = project.runTask("assembleRelease")
        assertTrue(ran.containsAll(listOf("generateTracerManifestResourcesForRelease", "generateTracerManifestSourcesForRelease")), ran.toString())

        // single() fails the test unless exactly one service file was written.
        val services = File(dir, "build/generated/resources/tracerManifest/release/META-INF/services").listFiles()!!.single()
        val className = services.readText()
        val source = File(dir, "build/generated/source/tracerManifest/release/${className.replace('.', '/')}.java")
        return "${services.name}=$className" to source.readText()
    }

    @Test
    fun `an application variant gets TracerApplicationManifest and its service file`() {
        val (service, source) = generate("com.android.application")
        assertEquals("ru.ok.tracer.manifest.TracerManifest=com.example.app.TracerApplicationManifest", service)
        assertTrue(source.contains("package com.example.app;"))
        assertTrue(source.contains("public final class TracerApplicationManifest implements TracerManifest"))
        for (value in listOf("return false;", "return \"com.example.app.id\";", "return \"com.example.app\";", "return \"1.2\";",
            "return (long) 12;", "return \"app-token\";", "return \"staging\";")) {
            assertTrue(source.contains(value), value)
        }
        // The build UUID is new on every evaluation, so only its 36-character form of hex digits
        // and dashes is checked.
        assertTrue(Regex("return \"[0-9a-f-]{36}\";").containsMatchIn(source))
    }

    @Test
    fun `a library variant gets TracerLibraryManifest with the project version and no applicationId`() {
        val (service, source) = generate("com.android.library")
        assertEquals("ru.ok.tracer.manifest.TracerLiteManifest=com.example.app.TracerLibraryManifest", service)
        assertTrue(source.contains("public final class TracerLibraryManifest implements TracerLiteManifest"))
        assertTrue(source.contains("return \"2.3.4\";"))
        assertFalse(source.contains("applicationId"))
        assertFalse(source.contains("longVersionCode"))
    }

    @Test
    fun `a disabled variant's manifest says disabled with the zero token and no build UUID`() {
        val (_, source) = generate("com.android.application", disabled = true)
        // true comes from the isDisabled getter; the next two checks cover the app token literal
        // and the missing build UUID.
        assertTrue(source.contains("return true;"))
        assertTrue(source.contains("return \"0000000000000000000000000000000000000000000\";"))
        assertTrue(source.contains("return null;"))
    }
}
