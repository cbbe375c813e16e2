/*
 * Holds one flattened set of tracer plugin settings as an immutable data class; the nullable
 * string fields may be absent, while environment is always present.
 */
package ru.ok.tracer.mapping_plugin

public data class MergedTracerConfig(
    val isDisabled: Boolean,
    val appToken: String?,
    val pluginToken: String?,
    val uploadMapping: Boolean,
    val uploadNativeSymbols: Boolean,
    val forceUploadNativeSymbols: Boolean,
    val additionalLibrariesPath: String?,
    val dontWarnOnLibraryConflicts: Boolean,
    val dontFailOnUploadFailure: Boolean,
    val uploadRetryCount: Int,
    val pluginEndpoint: String?,
    val environment: String
)
