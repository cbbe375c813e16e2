/*
 * Stand-in for the Android Gradle Plugin's artifact API, which no registry serves: only the
 * artifact that the tracer plugin asks for.
 */
package com.android.build.api.artifact

import org.gradle.api.file.FileSystemLocation
import org.gradle.api.file.RegularFile

/**
 * Only the mapping artifact is declared here; AGP's SingleArtifact also declares APK, BUNDLE and
 * others.
 */
sealed class SingleArtifact<T : FileSystemLocation> {
    /** The R8 mapping of a minified variant. */
    object OBFUSCATION_MAPPING_FILE : SingleArtifact<RegularFile>()
}
