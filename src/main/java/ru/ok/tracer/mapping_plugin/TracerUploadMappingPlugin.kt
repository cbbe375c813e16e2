/*
 * Registers a "tracer" container of TracerConfig entries and, once the Android application or
 * library plugin is applied, wires Tracer into every build variant. For each variant it resolves
 * one merged config, writes resource values for application variants, and registers tasks that
 * generate manifest resources and Java sources from a shared lazy manifest model. For enabled
 * variants it can also register a mapping upload task (minified variants only) and a native-symbol
 * collection task, and it makes the variant's bundle, assemble and package tasks depend on them.
 * The fields are set in apply and must be ready before hook runs.
 */
@file:JvmName("TracerUploadMappingPluginKt")

package ru.ok.tracer.mapping_plugin

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.LibraryVariant
import com.android.build.api.variant.ResValue
import com.android.build.api.variant.Variant
import com.android.build.api.variant.impl.ApplicationVariantImpl
import com.android.build.api.variant.impl.LibraryVariantImpl

import java.io.File
import java.util.Properties

import org.apache.http.entity.ContentType
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.gradle.kotlin.dsl.register

import ru.ok.tracer.manifest.BaseTracerManifestModel
import ru.ok.tracer.manifest.GenerateTracerManifestResourcesTask
import ru.ok.tracer.manifest.GenerateTracerManifestSourcesTask
import ru.ok.tracer.manifest.TracerLiteManifestModel
import ru.ok.tracer.manifest.TracerManifestModel
import ru.ok.tracer.nativesym.CollectSymbolsTask
import ru.ok.tracer.util.TimeUUIDGenerator

class TracerUploadMappingPlugin : Plugin<Project> {
    /**
     * Assigned in apply, before any withPlugin callback can call hook or hookVariant.
     */
    private lateinit var logger: Logger
    /**
     * Loaded from a properties resource on the plugin's classpath; hook reads the tracer-manifest
     * version from it.
     */
    private lateinit var properties: Properties

    override fun apply(project: Project) {
        val tracerConfigs = project.container(TracerConfig::class.java)
        project.extensions.add("tracer", tracerConfigs)

        properties = Properties().also {
            TracerUploadMappingPlugin::class.java.classLoader.getResourceAsStream("ru.ok.tracer.plugin.properties").use(it::load)
        }
        logger = project.logger
        logger.debug("Apply tracer plugin")

        // withPlugin runs the callback as soon as the plugin is applied, or at once if it already
        // is, so the order of plugin declarations does not matter.
        project.pluginManager.withPlugin("com.android.application") {
            hook(project, tracerConfigs)
        }
        project.pluginManager.withPlugin("com.android.library") {
            hook(project, tracerConfigs)
        }
    }

    private fun hook(project: Project, configs: NamedDomainObjectContainer<TracerConfig>) {
        val moduleVersion = properties["ru.ok.tracer.manifest.version"]
        project.dependencies.add("compileOnly", "ru.ok.tracer:tracer-manifest:$moduleVersion")
        project.dependencies.add("compileOnly", "androidx.annotation:annotation:1.3.0")
        logger.debug("added dependency compileOnly(\"ru.ok.tracer:tracer-manifest:{}\")", moduleVersion)

        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
        // Called once per variant, after the DSL has been evaluated.
        androidComponents.onVariants {
            hookVariant(project, configs, it)
        }
    }

    private fun hookVariant(project: Project, configs: NamedDomainObjectContainer<TracerConfig>, variant: Variant) {
        val config = resolveConfig(variant, configs)
        val isDisabled = config.isDisabled
        // Disabled variants get a placeholder token, so only enabled variants must set appToken;
        // checkNotNull throws IllegalStateException and fails configuration.
        val appToken = if (isDisabled) {
            NO_APP_TOKEN
        } else {
            checkNotNull(config.appToken) { "appToken is null" }
        }

        // Minification is read only from the two implementation classes; any other variant type
        // counts as not minified and never gets a mapping UUID or upload task.
        val minifyEnabled: Boolean = when (variant) {
            is ApplicationVariantImpl -> variant.isMinifyEnabled
            is LibraryVariantImpl -> variant.isMinifyEnabled
            else -> false
        }
        // The UUID generator's node name is built from the project path and variant, for example
        // ":app" and "release" give ":app:release".
        val buildUuid = if (isDisabled)
            null
        else if (minifyEnabled)
            generateMappingUuid("${project.path}:${variant.name}")
        else
            null

        // Library variants get no resource values; a missing UUID is written as NULL_UUID so the
        // string resource always exists.
        if (variant is ApplicationVariant) {
            variant.resValue("bool", "tracer_is_disabled", isDisabled.toString())
            variant.resValue("string", "tracer_app_token", appToken)
            variant.resValue("string", "tracer_mapping_uuid", buildUuid ?: NULL_UUID)
            variant.resValue("string", "tracer_environment", config.environment)
        }

        // One provider feeds both generation tasks and the upload task, so all of them see the
        // same model; the generation tasks are registered even for disabled variants so the
        // disabled flag still reaches the app.
        val manifest = manifestProvider(project, variant, isDisabled, appToken, buildUuid, config.environment)
        project.createGenerateManifestResourcesTask(variant, manifest)
        project.createGenerateManifestSourcesTask(variant, manifest)

        if (isDisabled) {
            logger.debug("Tracer disabled for variant(${variant.name})")
            return
        }

        val endpoint = config.pluginEndpoint ?: DEFAULT_PLUGIN_ENDPOINT
        // When pluginToken is unset it falls back to appToken, which always triggers the warning
        // below.
        val pluginToken = config.pluginToken ?: appToken
        if (pluginToken == appToken) {
            logger.warn(
                "Your tracer's pluginToken and appToken for variant ${variant.name} are the same! " +
                        "Please make sure you are using correct values. " +
                        "If they are the same in your settings page then please contact Tracer admins."
            )
        }


        // Stays empty when neither upload is registered, and then no dependencies are added below.
        val uploadTasks = mutableListOf<TaskProvider<*>>()

        // Minification is checked first, so uploadMapping has no effect on non-minified variants.
        if (!minifyEnabled) {
            logger.debug("Skip non minified variant(${variant.name})")
        } else if (!config.uploadMapping) {
            logger.debug("Upload mapping disabled")
        } else {
            logger.debug("Injected mapping uuid: $buildUuid")
            uploadTasks += project.createUploadMappingTask(
                variant,
                manifest,
                pluginToken,
                endpoint,
                config.dontFailOnUploadFailure,
                config.uploadRetryCount
            )
        }

        if (!config.uploadNativeSymbols) {
            logger.debug("Collection of native symbols is disabled")
        } else {
            uploadTasks += project.createCollectSymsTask(variant, config, pluginToken, endpoint)
        }

        // The variant's bundle/assemble/package tasks run the upload tasks first
        project.tasks.configureEach {
            // configureEach also applies to tasks registered later; for variant "release" the
            // matched names are bundleRelease, bundleReleaseAar, assembleRelease and
            // packageReleaseBundle.
            if (it.name == "bundle${variant.capitalizedName}"
                || it.name == "bundle${variant.capitalizedName}Aar"
                || it.name == "assemble${variant.capitalizedName}"
                || it.name == "package${variant.capitalizedName}Bundle"
            ) {
                uploadTasks.forEach { task -> it.dependsOn(task) }
            }
        }
    }

    private fun Project.createGenerateManifestResourcesTask(
        variant: Variant,
        manifest: Provider<BaseTracerManifestModel>
    ) {
        // Registered lazily; the task writes under
        // build/generated/resources/tracerManifest/<variant>.
        val generateResourcesTask = tasks.register<GenerateTracerManifestResourcesTask>(
            "generateTracerManifestResourcesFor${variant.capitalizedName}",
        ) {
            this.manifest.set(manifest)
            this.outDir.set(
                project.buildDir.resolve("generated/resources/tracerManifest/${variant.name}")
            )
        }

        // Adding the task output as a generated resource directory makes resource processing
        // depend on the task; the safe call skips variants without a resources source set.
        variant.sources.resources?.addGeneratedSourceDirectory(
            generateResourcesTask,
            GenerateTracerManifestResourcesTask::outDir
        )
    }

    private fun Project.createGenerateManifestSourcesTask(
        variant: Variant,
        manifest: Provider<BaseTracerManifestModel>
    ) {
        // Uses the lazy buildDirectory, so a later change to the build directory is still
        // honoured.
        val generateSourcesDir = layout.buildDirectory.dir("generated/source/tracerManifest/${variant.name}")
        val generateSourcesTask = tasks.register<GenerateTracerManifestSourcesTask>(
            "generateTracerManifestSourcesFor${variant.capitalizedName}",
        ) {
            this.manifest.set(manifest)
            this.outDir.set(generateSourcesDir)
        }

        // Registers the generated sources with the variant's Java sources, so compilation runs the
        // generation task first; skipped when the variant has no Java source set.
        variant.sources.java?.addGeneratedSourceDirectory(
            generateSourcesTask,
            GenerateTracerManifestSourcesTask::outDir
        )
    }

    private fun Project.createUploadMappingTask(
        variant: Variant,
        manifest: Provider<BaseTracerManifestModel>,
        pluginToken: String,
        pluginEndpoint: String,
        dontFailOnUploadFailure: Boolean,
        retryCount: Int
    ): TaskProvider<*> {
        // A lazy provider of the R8 mapping file; it only resolves to a file when the variant is
        // minified, which is why this task is created only for minified variants.
        val pathToMapping = variant.artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE)
        val pathToOutput = layout.buildDirectory.dir("outputs/tracer/${variant.name}/mapping")
        return tasks.register<UploadMappingTask>(
            "uploadTracerMappingFor${variant.capitalizedName}",
        ) {
            this.pathToMapping.set(pathToMapping)
            this.pluginToken.set(pluginToken)
            this.manifest.set(manifest)
            this.endpoint.set(pluginEndpoint)
            this.pathToOutput.set(pathToOutput)
            this.dontFailOnUploadFailure.set(dontFailOnUploadFailure)
            this.retryCount.set(retryCount)

            // tasks.named fails if no task with this name exists when this task is configured.
            dependsOn(project.tasks.named("minify${variant.capitalizedName}WithR8"))
        }
    }

    private fun Project.createCollectSymsTask(
        variant: Variant,
        config: MergedTracerConfig,
        pluginToken: String,
        pluginEndpoint: String
    ): TaskProvider<*> {
        val buildDir = layout.buildDirectory
        // Reads the merged native libraries of the variant and writes its requests under
        // outputs/tracer/<variant>/syms.
        return tasks.register<CollectSymbolsTask>(
            "generateTracerNativeSymbolsFor${variant.capitalizedName}",
        ) {
            shouldIgnoreLibConflicts = config.dontWarnOnLibraryConflicts
            libsDirectory.set(buildDir.dir("intermediates/merged_native_libs/${variant.name}"))
            // get() resolves the build directory while the task is configured, so these two paths
            // are fixed at that point.
            intermediatesDirectory.set(buildDir.dir("intermediates").get().asFile)
            requestsDirectory.set(buildDir.dir("outputs/tracer/${variant.name}/syms").get().asFile)
            // The additional libraries directory is set only when a path is configured.
            config.additionalLibrariesPath?.let(::File)?.let(additionalLibsDirectory::set)
            // This task is created only when uploadNativeSymbols is true, so the value set here is
            // always true.
            uploadCollected.set(config.uploadNativeSymbols)
            forceUpload.set(config.forceUploadNativeSymbols)

            this.variantName = variant.name
            this.pluginToken = pluginToken
            this.dontFailOnUploadFailure = config.dontFailOnUploadFailure
            this.uploadRetryCount = config.uploadRetryCount
            this.endpoint = pluginEndpoint
            disableCachingIfForce()

            // The merged native libraries must exist before symbols are collected.
            dependsOn(project.tasks.named("merge${variant.capitalizedName}NativeLibs"))
        }
    }

    /**
     * Capitalises only the first character, for example "freeDebug" becomes "FreeDebug", matching
     * the Android task names built from it.
     */
    val Variant.capitalizedName: String
        get() {
            return name.replaceFirstChar { it.titlecase() }
        }

    private fun generateMappingUuid(node: String): String {
        val mappingUUIDGen = TimeUUIDGenerator.withNamedNode(node)
        return mappingUUIDGen.nextUUID().toString()
    }

    private fun manifestProvider(
        project: Project,
        variant: Variant,
        isDisabled: Boolean,
        appToken: String,
        buildUuid: String?,
        environment: String
    ): Provider<BaseTracerManifestModel> {
        // Variant providers are captured outside the lambda and only read when the manifest is
        // requested; the first output supplies the version, with defaults "0.1.0" and 1 when it is
        // unset.
        if (variant is ApplicationVariant) {
            val applicationId = variant.applicationId
            val namespace = variant.namespace
            val versionName = variant.outputs[0].versionName
            val versionCode = variant.outputs[0].versionCode
            return project.provider {
                TracerManifestModel(
                    isDisabled = isDisabled,
                    applicationId = applicationId.get(),
                    namespace = namespace.get(),
                    appToken = appToken,
                    versionName = versionName.orNull ?: "0.1.0",
                    versionCode = versionCode.orNull ?: 1,
                    buildUuid = buildUuid,
                    environment = environment,
                )
            }
        } else if (variant is LibraryVariant) {
            val namespace = variant.namespace
            // The library manifest takes its version from project.version, converted to a string
            // while the variant is configured, not lazily.
            val manifestVersionName = project.version.toString()

            return project.provider {
                TracerLiteManifestModel(
                    isDisabled = isDisabled,
                    namespace = namespace.get(),
                    appToken = appToken,
                    versionName = manifestVersionName,
                    buildUuid = buildUuid,
                    environment = environment,
                )
            }
        } else {
            // Any variant that is neither an application nor a library variant fails configuration
            // here, since hookVariant calls this for every variant.
            throw UnsupportedOperationException("Unsupported project type")
        }
    }
}

private const val DEFAULT_PLUGIN_ENDPOINT = "https://plugin-api.apptracer.ru"
internal const val MULTIPART_BOUNDARY = "d8U50vdo6XUpSYV-rY5SpIRrBQPNax0eRT6jEK4h"
internal const val NULL_UUID = "00000000-0000-0000-0000-000000000000"
/**
 * Placeholder token written for disabled variants in place of a real appToken.
 */
internal const val NO_APP_TOKEN = "0000000000000000000000000000000000000000000"

/**
 * Builds plain-text instructions for POSTing the given file to uri with curl or wget, using the
 * given content type as the header value.
 */
internal fun generateReadmeForManualUpload(
    uri: String,
    filename: String,
    contentType: ContentType?,
) = """
    You can upload mapping file to Tracer manually using CURL:

    > curl $uri --data-binary @$filename -H "Content-Type: $contentType"

    Or alternatively using WGET:

    > wget $uri -q -O- --post-file=$filename --header="Content-Type: $contentType"
""".trimIndent()

/**
 * Adds one resource value under the key built from type and name; putting the same type and name
 * again replaces the earlier value.
 */
@Suppress("UnstableApiUsage")
internal fun Variant.resValue(type: String, name: String, value: String) {
    resValues.put(
        makeResValueKey(type, name),
        ResValue(
            value = value,
        )
    )
}
