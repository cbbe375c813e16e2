/*
 * Builds real shared libraries with gcc and places them where the release variant's merged native
 * libraries go. It then runs the native symbol task against a local PluginApiServer. The tests
 * cover which libraries are kept according to the quality of their symbols, and the exists check
 * that skips libraries the server already holds unless an upload is forced. They also cover
 * additionalLibrariesPath, a large dump_syms output and a refused token.
 */
package ru.ok.tracer.nativesym

import example.android
import example.androidProject
import example.evaluateVariants
import example.runTask
import example.tracer
import java.io.File
import org.gradle.api.Project
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import ru.ok.tracer.mapping_plugin.TracerConfig
import stubs.server.PluginApiServer

class CollectSymbolsTaskTest {
    @TempDir
    lateinit var dir: File

    private val server by lazy { PluginApiServer("plugin-token", File(dir, "server")) }

    @AfterEach
    fun stopServer() = server.close()

    /** The Breakpad id that dump_syms gives the build id below. */
    private val libUid = "67452301AB89EFCD0123456789ABCDEF0"

    /** A shared library with the fixed build id, built by the machine's C compiler. */
    private fun library(path: File, source: String, vararg flags: String): File {
        path.parentFile.mkdirs()
        val c = File(dir, "${path.nameWithoutExtension}.c").apply { writeText(source) }
        // The fixed build id is the same for every library built here, so libUid fits all of them
        // and server.symbolFile can find each upload by it.
        val gcc = ProcessBuilder(listOf("gcc", "-shared", "-fPIC", *flags, "-Wl,--build-id=0x0123456789abcdef0123456789abcdef", "-o", path.path, c.path))
            .inheritIO().start()
        // A non-zero exit code means gcc built nothing, and the test fails here rather than at
        // some later step.
        assertEquals(0, gcc.waitFor())
        return path
    }

    private fun withFunctions(path: File) = library(path, "int tracer_add(int x) { return x + 1; }\n")

    /**
     * -nostdlib and a lone int leave a library with data but no functions.
     */
    private fun withoutFunctions(path: File) = library(path, "int tracer_data = 1;\n", "-nostdlib")

    private fun release(configure: TracerConfig.() -> Unit = {}): Project {
        val project = androidProject(File(dir, "app").apply { mkdirs() })
        project.android.variant("release") { namespace = "com.example.app"; versionName = "1.0"; versionCode = 1 }
        project.tracer.create("defaultConfig") {
            it.appToken = "app-token"; it.pluginToken = "plugin-token"; it.experimentalPluginEndpoint = server.endpoint
            it.uploadNativeSymbols = true
            it.configure()
        }
        // Evaluated before any library is written: the tests fill merged() after release returns,
        // and the task reads that folder only when it runs.
        project.evaluateVariants()
        return project
    }

    private fun merged(project: Project) = File(project.layout.buildDirectory.get().asFile, "intermediates/merged_native_libs/release/lib/x86_64/libfoo.so")

    private fun requests(project: Project) = File(project.layout.buildDirectory.get().asFile, "outputs/tracer/release/syms")

    @Test
    fun `function symbols are collected, checked, uploaded once and kept by the server`() {
        val project = release()
        withFunctions(merged(project))
        // dump_syms fails on this one, which is passed over
        File(merged(project).parentFile, "notes.txt").writeText("not a library")

        val ran = project.runTask("assembleRelease")
        assertTrue(ran.indexOf("mergeReleaseNativeLibs") < ran.indexOf("generateTracerNativeSymbolsForRelease"), ran.toString())
        assertTrue(File(requests(project), "$libUid.form-data").length() > 0)
        assertTrue(File(requests(project), "README.txt").exists())
        val kept = server.symbolFile("libfoo.so", libUid)
        // A Breakpad MODULE line holds the OS, the arch, the id and then the library name.
        assertEquals("MODULE Linux x86_64 $libUid libfoo.so", kept.readLines().first())
        // A FUNC line holds the address, the size, the parameter size and the name; tracer_add
        // shows that the functions were dumped.
        assertTrue(kept.readLines().any { it.matches(Regex("FUNC [0-9a-f]+ [0-9a-f]+ 0 tracer_add")) })

        // The server now holds it, so a second run asks and sends nothing
        kept.writeText("kept")
        // The exists call reports that the id is held, so nothing is sent and the file still reads
        // "kept".
        project.runTask("generateTracerNativeSymbolsForRelease")
        assertEquals("kept", kept.readText())
    }

    @Test
    fun `a library without functions is left out unless uploads are forced`() {
        val project = release()
        withoutFunctions(merged(project))
        project.runTask("generateTracerNativeSymbolsForRelease")
        // No request folder exists at all: the library was dropped before any form-data was
        // written.
        assertFalse(requests(project).exists())
        assertFalse(server.symbolFile("libfoo.so", libUid).exists())

        // Forced, it is sent even though the server says it holds it already
        val forced = release { forceUploadNativeSymbols = true }
        // The server holds a file for this id before the run, so only forcing can explain a new
        // upload.
        val kept = server.symbolFile("libfoo.so", libUid).apply { parentFile.mkdirs(); writeText("kept") }
        forced.runTask("generateTracerNativeSymbolsForRelease")
        assertTrue(kept.readText().startsWith("MODULE Linux x86_64 $libUid libfoo.so"))
    }

    @Test
    fun `the same library in additionalLibrariesPath replaces the merged copy`() {
        val additional = File(dir, "additional")
        val project = release { additionalLibrariesPath = additional.path }
        // Both copies have the same name, the same ABI folder and the same build id; the server
        // receives the one from additional, the one with functions.
        withoutFunctions(merged(project))
        withFunctions(File(additional, "x86_64/libfoo.so"))

        project.runTask("generateTracerNativeSymbolsForRelease")
        assertTrue(server.symbolFile("libfoo.so", libUid).readText().contains("tracer_add"))
    }

    @Test
    @Timeout(30)
    fun `a large library, whose dump_syms run warns for every function, is still collected`() {
        val project = release()
        library(merged(project), (1..3000).joinToString("\n") { "int tracer_function_with_a_long_name_$it(int x) { return x + $it; }" })
        project.runTask("generateTracerNativeSymbolsForRelease")
        // The last function has to be there, which shows that the whole output was read, not just
        // its start.
        assertTrue(server.symbolFile("libfoo.so", libUid).readLines().any { it.endsWith(" tracer_function_with_a_long_name_3000") })
    }

    @Test
    fun `a refused token fails the task`() {
        val project = release { pluginToken = "wrong-token" }
        withFunctions(merged(project))
        val failure = assertThrows<IllegalStateException> { project.runTask("generateTracerNativeSymbolsForRelease") }
        // The exists call is the first request, so it is the one that reports the refusal.
        assertTrue(failure.message!!.contains("nativesymbol/exists failed") && failure.message!!.contains("403"), failure.message)
    }
}
