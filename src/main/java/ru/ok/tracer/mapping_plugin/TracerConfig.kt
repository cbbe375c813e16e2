package ru.ok.tracer.mapping_plugin

data class TracerConfig constructor(
    val name: String,
) {
    /**
     * The getter is renamed so the property does not clash on the JVM with the deprecated
     * isDisabled() function below.
     */
    @get:JvmName("getDisabled")
    var isDisabled: Boolean? = null

    /**
     * Every setting is nullable so that an unset value falls through to the next config in
     * priority order.
     */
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
