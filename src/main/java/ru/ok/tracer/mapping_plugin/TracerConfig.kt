/*
 * Merges several named TracerConfig blocks into one MergedTracerConfig for a build variant.
 * resolveConfig builds a priority list of block names from the variant: its own name, its build
 * type, each product flavor, then "defaultConfig". It looks up whichever of those blocks exist.
 * For each setting it takes the first non-null value in that order, or a fixed default if none is
 * set. Disabling works differently: any matching block that sets it to true disables the variant.
 */
@file:JvmName("TracerConfigKt")

package ru.ok.tracer.mapping_plugin

import com.android.build.api.variant.Variant
import org.gradle.api.NamedDomainObjectContainer

/**
 * Properties stay null when unset, so resolveConfig can tell "not set here" from an explicit value
 * and fall through to a lower-priority block.
 */
data class TracerConfig(
    val name: String,
) {
    /**
     * Renaming the getter to getDisabled avoids a JVM signature clash with the isDisabled()
     * function below, which would otherwise compile to the same method name.
     */
    @get:JvmName("getDisabled")
    var isDisabled: Boolean? = null

    var appToken: String? = null
    var pluginToken: String? = null

    var uploadMapping: Boolean? = null
    var uploadNativeSymbols: Boolean? = null
    var forceUploadNativeSymbols: Boolean? = null

    var additionalLibrariesPath: String? = null
    var dontFailOnUploadFailure: Boolean? = null
    var dontWarnOnLibraryConflicts: Boolean? = null
    var uploadRetryCount: Int? = null

    var experimentalPluginEndpoint: String? = null

    var environment: String? = null

    @Deprecated(
        message = "Use isDisabled property",
        ReplaceWith("isDisabled")
    )
    fun isDisabled(): Boolean? = isDisabled
}

internal fun resolveConfig(
    variant: Variant,
    configs: NamedDomainObjectContainer<TracerConfig>,
): MergedTracerConfig {
    val priorityConfigNames = getPriorityConfigNames(variant)
    // Names with no registered block are dropped. A variant that matches no block gets every
    // default, then fails on the missing appToken.
    val priorityConfigs = priorityConfigNames.mapNotNull(configs::findByName)

    // For variant "freeDebug", the names are [freeDebug, debug, free, defaultConfig]. If
    // uploadRetryCount is set only in debug and defaultConfig, debug's value wins.
    fun <T> find(extractor: TracerConfig.() -> T?): T? =
        priorityConfigs.firstNotNullOfOrNull(extractor)

    val isDisabled = priorityConfigs.any { it.isDisabled == true }
    val appToken = find(TracerConfig::appToken)
    val pluginToken = find(TracerConfig::pluginToken)
    val uploadMapping = find(TracerConfig::uploadMapping) ?: true
    val uploadNativeSymbols = find(TracerConfig::uploadNativeSymbols) ?: false
    val forceUploadNativeSymbols = find(TracerConfig::forceUploadNativeSymbols) ?: false
    val additionalLibrariesPath = find(TracerConfig::additionalLibrariesPath)
    val dontWarnOnLibraryConflicts = find(TracerConfig::dontWarnOnLibraryConflicts) ?: false
    val dontFailOnUploadFailure = find(TracerConfig::dontFailOnUploadFailure) ?: false
    val uploadRetryCount = find(TracerConfig::uploadRetryCount) ?: 0
    val pluginEndpoint = find(TracerConfig::experimentalPluginEndpoint)
    // Unlike the other settings, environment falls back to the variant name rather than a
    // constant.
    val environment = find(TracerConfig::environment) ?: variant.name

    // appToken is required for enabled variants, and the error lists the config names that were
    // checked.
    return MergedTracerConfig(
        isDisabled = isDisabled,

        appToken = appToken
            ?: if (isDisabled) null else error("appToken is null. Checked configs are ${priorityConfigNames.joinToString()}"),
        pluginToken = pluginToken,

        uploadMapping = uploadMapping,
        uploadNativeSymbols = uploadNativeSymbols,
        forceUploadNativeSymbols = forceUploadNativeSymbols,

        additionalLibrariesPath = additionalLibrariesPath,
        dontWarnOnLibraryConflicts = dontWarnOnLibraryConflicts,
        dontFailOnUploadFailure = dontFailOnUploadFailure,
        uploadRetryCount = uploadRetryCount,

        pluginEndpoint = pluginEndpoint,

        environment = environment
    )
}

/**
 * List order is the priority order, from most specific to least. A null buildType is skipped.
 * Flavors keep productFlavors order.
 */
private fun getPriorityConfigNames(variant: Variant): List<String> = buildList {
    add(variant.name)
    variant.buildType?.let(::add)
    variant.productFlavors.forEach { (_, flavor) -> add(flavor) }
    add("defaultConfig")
}
