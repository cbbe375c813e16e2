/*
 * Checks what applying ru.ok.tracer does at configuration time, without running tasks. It covers
 * how settings resolve per variant, the resValues each variant gets, the compileOnly dependencies,
 * which tasks are registered and how they are wired, and the logging levels. Each test builds a
 * project, adds variants and tracer configs, then calls evaluateVariants. That is when the plugin
 * reads the configs, and when a missing appToken makes it fail.
 */
package ru.ok.tracer.mapping_plugin

import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import example.android
import example.androidProject
import example.evaluateVariants
import example.tracer
import java.io.File
import java.util.Properties
import java.util.UUID
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import ru.ok.tracer.util.detailLevel
import ru.ok.tracer.util.summaryLevel

class TracerUploadMappingPluginTest {
    @TempDir
    lateinit var dir: File

    /**
     * tracer_is_disabled is declared as a bool and every other value as a string, so the key has
     * to be made with the matching type or getValue throws.
     */
    private fun Variant.res(name: String) =
        resValues.get().getValue(makeResValueKey(if (name == "tracer_is_disabled") "bool" else "string", name)).value

    /** An application with a debug variant and a minified release variant. */
    private fun app(projectDir: File = dir): Project = androidProject(projectDir).also {
        // debug is not minified and release is, so only release gets a mapping UUID and an upload
        // task.
        it.android.variant("debug") { namespace = "com.example.app"; versionName = "1.2"; versionCode = 12 }
        it.android.variant("release") { namespace = "com.example.app"; versionName = "1.2"; versionCode = 12; isMinifyEnabled = true }
        it.tracer.create("defaultConfig") { config -> config.appToken = "app-token"; config.pluginToken = "plugin-token" }
    }

    @Test
    fun `applying the plugin by id registers the tracer container`() {
        val project = androidProject(dir)
        // create returns the very object that the container holds, so the test can compare it with
        // single().
        val config: TracerConfig = project.tracer.create("defaultConfig") { it.appToken = "app-token" }
        assertEquals("app-token", project.tracer.getByName("defaultConfig").appToken)
        assertEquals(config, project.tracer.single())
    }

    @Test
    fun `settings resolve by variant, build type, flavor, defaultConfig and compileOnly gets the manifest`() {
        val project = androidProject(dir)
        project.android.variant("freeRelease") {
            buildType = "release"; flavors = mapOf("tier" to "free"); namespace = "com.example.app"
            versionName = "1.0"; versionCode = 1
        }
        project.tracer.create("defaultConfig") { it.appToken = "default-token"; it.environment = "default-env" }
        project.tracer.create("free") { it.appToken = "free-token"; it.environment = "free-env" }
        project.tracer.create("release") { it.appToken = "release-token" }
        project.tracer.create("freeRelease") { it.appToken = "variant-token" }

        // The lookup order is freeRelease, release, free, defaultConfig, and each setting is taken
        // from the first config that sets it. So appToken comes from freeRelease, and environment
        // comes from free, because neither freeRelease nor release sets one.
        val variant = project.evaluateVariants().getValue("freeRelease")
        assertEquals("variant-token", variant.res("tracer_app_token"))
        assertEquals("free-env", variant.res("tracer_environment"))

        // The version is read from the same properties resource that the plugin ships, so the test
        // follows it without fixing a number.
        val version = Properties().apply { load(TracerConfig::class.java.classLoader.getResourceAsStream("ru.ok.tracer.plugin.properties")) }
            .getProperty("ru.ok.tracer.manifest.version")
        assertTrue(version.matches(Regex("\\d+\\.\\d+\\.\\d+.*")), version)
        // assertEquals compares lists, so the order matters too: the manifest library first, then
        // androidx.annotation.
        assertEquals(
            listOf("ru.ok.tracer:tracer-manifest:$version", "androidx.annotation:annotation:1.3.0"),
            project.configurations.getByName("compileOnly").dependencies.map { "${it.group}:${it.name}:${it.version}" }
        )
    }

    @Test
    fun `a missing appToken fails and names the configs checked`() {
        val project = androidProject(dir)
        project.android.variant("freeRelease") { buildType = "release"; flavors = mapOf("tier" to "free"); namespace = "com.example.app" }
        project.tracer.create("defaultConfig") { it.pluginToken = "plugin-token" }

        // The error may arrive wrapped, so the test searches the message of every cause in the
        // chain.
        val failure = assertThrows<Throwable> { project.evaluateVariants() }
        val messages = generateSequence(failure) { it.cause }.mapNotNull { it.message }
        assertTrue(messages.any { it.contains("appToken is null. Checked configs are freeRelease, release, free, defaultConfig") }, failure.toString())

        // A disabled variant needs no appToken
        val disabled = androidProject(File(dir, "disabled").apply { mkdirs() })
        disabled.android.variant("release") { namespace = "com.example.app" }
        disabled.tracer.create("defaultConfig") { it.isDisabled = true }
        // isDisabled on defaultConfig alone is enough; the token resValue is then NO_APP_TOKEN.
        assertEquals(NO_APP_TOKEN, disabled.evaluateVariants().getValue("release").res("tracer_app_token"))
    }

    @Test
    fun `a variant the build script turned off before applying the plugin stays off`() {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("com.android.application")
        // Turns every variant off before the plugin is applied. The plugin must not turn it back
        // on, so onVariants sees no variant and no manifest task is made.
        project.extensions.getByType(AndroidComponentsExtension::class.java).beforeVariants { it.enable = false }
        project.pluginManager.apply("ru.ok.tracer")
        project.android.variant("debug") { namespace = "com.example.app" }
        project.tracer.create("defaultConfig") { it.appToken = "app-token" }

        assertTrue(project.evaluateVariants().isEmpty())
        assertNull(project.tasks.findByName("generateTracerManifestSourcesForDebug"))
    }

    @Test
    fun `resValues carry a fresh time UUID for a minified variant and the null UUID otherwise`() {
        val variants = app().evaluateVariants()
        val release = variants.getValue("release")
        val uuid = UUID.fromString(release.res("tracer_mapping_uuid"))
        // Version 1 is the time-based UUID form, and variant 2 is the IETF layout.
        assertEquals(1, uuid.version())
        assertEquals(2, uuid.variant())
        assertEquals("false", release.res("tracer_is_disabled"))
        assertEquals("app-token", release.res("tracer_app_token"))
        // No config sets environment, and release gets "release", its own name.
        assertEquals("release", release.res("tracer_environment"))
        assertEquals(NULL_UUID, variants.getValue("debug").res("tracer_mapping_uuid"))

        // A second root project in another folder gets a new UUID, because the time part differs.
        // Both projects have the path ":" and a release variant, so their nodes are equal.
        val again = app(File(dir, "again").apply { mkdirs() }).evaluateVariants().getValue("release")
        val againUuid = UUID.fromString(again.res("tracer_mapping_uuid"))
        assertNotEquals(uuid, againUuid)
        // the node is named after the project path and the variant
        assertEquals(uuid.node(), againUuid.node())
    }

    @Test
    fun `the variant's build tasks depend on the upload, which runs after R8`() {
        val project = app()
        project.evaluateVariants()
        val upload = project.tasks.getByName("uploadTracerMappingForRelease")
        for (name in listOf("assembleRelease", "bundleRelease")) {
            val task = project.tasks.getByName(name)
            // runTask walks these same dependencies, so this also fixes the order in which the
            // tasks run there.
            assertTrue(upload in task.taskDependencies.getDependencies(task), name)
        }
        // The upload depends on R8 alone, so it runs once the mapping exists.
        assertEquals(setOf("minifyReleaseWithR8"), upload.taskDependencies.getDependencies(upload).map { it.name }.toSet())
        assertNull(project.tasks.findByName("uploadTracerMappingForDebug"))
    }

    @Test
    fun `isDisabled anywhere in the chain disables the variant with the zero token and no upload`() {
        val project = app()
        // Disabling release also drops its native symbol task, even though uploadNativeSymbols
        // asks for one.
        project.tracer.create("release") { it.isDisabled = true; it.uploadNativeSymbols = true }
        // No config in debug's chain says true, so debug stays enabled; a true anywhere in the
        // chain would win.
        project.tracer.create("debug") { it.isDisabled = false }

        val variants = project.evaluateVariants()
        val release = variants.getValue("release")
        assertEquals("true", release.res("tracer_is_disabled"))
        assertEquals(NO_APP_TOKEN, release.res("tracer_app_token"))
        assertEquals(NULL_UUID, release.res("tracer_mapping_uuid"))
        assertNull(project.tasks.findByName("uploadTracerMappingForRelease"))
        assertNull(project.tasks.findByName("generateTracerNativeSymbolsForRelease"))
        assertEquals("false", variants.getValue("debug").res("tracer_is_disabled"))
    }

    @Test
    fun `louder logging raises a task's detail and summary levels to LIFECYCLE`() {
        val quiet = app()
        quiet.evaluateVariants()
        val quietTask = quiet.tasks.getByName("uploadTracerMappingForRelease")
        // With the property unset, both levels are below LIFECYCLE, Gradle's default level, so
        // these messages stay hidden.
        assertEquals(LogLevel.DEBUG, quietTask.detailLevel)
        assertEquals(LogLevel.INFO, quietTask.summaryLevel)

        val loud = app(File(dir, "loud").apply { mkdirs() })
        // Set before evaluation, which is when the plugin reads it; the value is the string
        // "true".
        loud.extensions.extraProperties["tracer-plugin.louder-logging"] = "true"
        loud.evaluateVariants()
        val loudTask = loud.tasks.getByName("uploadTracerMappingForRelease")
        assertEquals(LogLevel.LIFECYCLE, loudTask.detailLevel)
        assertEquals(LogLevel.LIFECYCLE, loudTask.summaryLevel)
    }
}
