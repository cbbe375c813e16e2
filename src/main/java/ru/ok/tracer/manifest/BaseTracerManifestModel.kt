/*
 * Holds the values that a generated manifest class returns, in two shapes: an application model
 * carries applicationId and versionCode, and a library model carries neither. The sealed base lets
 * code branch on exactly these two. Serializable lets a model be a task @Input.
 */
package ru.ok.tracer.manifest

import java.io.Serializable

/**
 * What a generated manifest class returns. Task inputs, so every model is Serializable.
 */
public sealed class BaseTracerManifestModel : Serializable {
    public abstract val isDisabled: Boolean
    public abstract val namespace: String
    public abstract val appToken: String
    public abstract val versionName: String
    /**
     * Null when there is no build UUID to report, as for a disabled variant, whose generated
     * getter returns null.
     */
    public abstract val buildUuid: String?
    public abstract val environment: String
}

/**
 * Manifest of an application module.
 */
public data class TracerManifestModel(
    override val isDisabled: Boolean,
    val applicationId: String,
    override val namespace: String,
    override val appToken: String,
    override val versionName: String,
    val versionCode: Int,
    override val buildUuid: String?,
    override val environment: String,
) : BaseTracerManifestModel()

/**
 * Manifest of a library module: no applicationId and no versionCode.
 */
public data class TracerLiteManifestModel(
    override val isDisabled: Boolean,
    override val namespace: String,
    override val appToken: String,
    override val versionName: String,
    override val buildUuid: String?,
    override val environment: String,
) : BaseTracerManifestModel()
