/*
 * Extracts the bundled dump_syms executable for the current OS from the classpath into a directory
 * and returns it. The OS name picks both the resource folder and the output file name. A file
 * already present is returned as is. On Windows a companion dump_syms.obj is also extracted;
 * elsewhere POSIX permissions are set.
 */
package ru.ok.tracer.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.Locale

fun extractDefaultDumpSymsBinary(destPath: File): File {
    val os = getOsForDumpSyms()
    val outputFile = File(destPath, if ("windows" == os) "dump_syms.exe" else "dump_syms.bin")
    // An existing file skips both extraction and permission setup.
    if (outputFile.exists()) {
        return outputFile
    }

    val resource = "dump_syms/$os/dump_syms.bin"
    extractResource(resource, outputFile)
    if ("windows" != os) {
        Files.setPosixFilePermissions(outputFile.toPath(), dumpSymsPermissions)
    } else {
        outputFile.setExecutable(true)
        // We need to extract dependencies
        val objOutput = File(destPath, "dump_syms.obj")
        extractResource("dump_syms/windows/dump_syms.obj", objOutput)
    }
    return outputFile
}

/**
 * Equivalent to rwxr-xr-x: everyone may read and execute, and only the owner may write.
 */
private val dumpSymsPermissions: Set<PosixFilePermission> = setOf(
    PosixFilePermission.OWNER_READ,
    PosixFilePermission.GROUP_READ,
    PosixFilePermission.OTHERS_READ,
    PosixFilePermission.OWNER_WRITE,
    PosixFilePermission.OWNER_EXECUTE,
    PosixFilePermission.GROUP_EXECUTE,
    PosixFilePermission.OTHERS_EXECUTE
)

private fun extractResource(pathToResource: String, outputFile: File) {
    // The anonymous object only supplies a class loader; !! throws NullPointerException if the
    // resource is absent.
    object {}.javaClass.classLoader.getResourceAsStream(pathToResource)!!.use { binStream ->
        FileOutputStream(outputFile).use { outStream ->
            binStream.copyTo(outStream)
        }
    }
}

/**
 * Matches by prefix, e.g. "Mac OS X" lowercases to "mac os x" and yields "macos"; other systems
 * throw IOException.
 */
private fun getOsForDumpSyms(): String {
    val osName = System.getProperty("os.name")
    val osProp = osName.lowercase(Locale.getDefault())
    return if (osProp.startsWith("windows")) {
        "windows"
    } else if (osProp.startsWith("mac")) {
        "macos"
    } else if (osProp.startsWith("linux")) {
        "linux"
    } else {
        throw IOException("Cannot extract dump_syms, unexpected os.name: $osProp")
    }
}
