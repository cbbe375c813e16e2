/*
 * Reads a symbol file's MODULE header and scans for a FUNC line to grade the file as FULL,
 * CFI_ONLY or BROKEN, keeping the arch, build id and module name alongside the path of the library
 * it describes. parse does not throw on unreadable input: any exception leaves the values gathered
 * so far, which fail the arch and build id checks unless the header had already matched. The
 * library's SHA-1 is computed only when first asked for.
 */
@file:JvmName("ParsedSymbolFileKt")

package ru.ok.tracer.nativesym

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.nio.file.Path
import java.security.MessageDigest
import java.util.regex.Pattern

/**
 * Represents a result of parsing a symbol file
 */
data class ParsedSymbolFile(
    val originalLibPath: Path,
    val quality: Quality,
    val buildId: String,
    val arch: String,
    val moduleName: String) {

    companion object {
        /**
         * For example MODULE Linux arm64 0A1B libfoo.so gives arch arm64, build id 0A1B and module
         * name libfoo.so; the module name must run to the line end with no spaces.
         */
        val headerPattern = Pattern.compile("MODULE Linux (\\w+) ([\\w\\d]+) (\\S+)$")
        val knownValidArches = listOf("x86", "x86_64", "arm", "arm64")
        const val BUFFER_SIZE = 8192

        fun parse(path: Path, originalLibPath: Path): ParsedSymbolFile {
            return parse(path.toFile(), originalLibPath)
        }

        fun parse(file: File, originalLibPath: Path): ParsedSymbolFile {
            var quality: Quality
            var buildId: String = ""
            var arch: String = ""
            var moduleName: String = ""
            var hasFileFuncEntries = false
            try {
                // An empty file makes readLine return null, so matcher throws and the catch leaves
                // every value blank, giving BROKEN; if reading fails after the header matched,
                // arch and id are kept and the result is CFI_ONLY.
                BufferedReader(FileReader(file)).use {
                    val header = it.readLine()
                    val headerMatcher = headerPattern.matcher(header)
                    if (headerMatcher.matches()) {
                        arch = headerMatcher.group(1)
                        buildId = headerMatcher.group(2)
                        moduleName = headerMatcher.group(3)
                        // The scan stops at the first FUNC line, so a file holding only other
                        // records after the header stays CFI_ONLY.
                        for (next in it.lineSequence()) {
                            if (next.startsWith("FUNC")) {
                                hasFileFuncEntries = true
                                break
                            }
                        }
                    }
                }

            } catch (e: Exception) {
            }

            quality = if (arch.isKnownArch() && buildId.isProperBuildId())
                if (hasFileFuncEntries) Quality.FULL else Quality.CFI_ONLY
            else Quality.BROKEN

            return ParsedSymbolFile(originalLibPath, quality, buildId, arch, moduleName)
        }
    }

    /**
     * Declared in the body, so it is left out of the data class's equals, hashCode and copy; the
     * library is read in 8192-byte chunks on first access, and an I/O failure surfaces there
     * rather than in parse.
     */
    val originalLibHash: ByteArray by lazy {
        val digest = MessageDigest.getInstance("SHA-1")
        originalLibPath.toFile().inputStream().buffered(BUFFER_SIZE).use {
            val buffer = ByteArray(BUFFER_SIZE)
            var read = it.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = it.read(buffer)
            }
        }
        digest.digest()
    }

    fun isKnownArch(): Boolean = arch.isKnownArch()

    fun isProperBuildId(): Boolean = buildId.isProperBuildId()

    enum class Quality {
        BROKEN,
        CFI_ONLY,
        FULL
    }
}

internal fun String.isKnownArch() = ParsedSymbolFile.knownValidArches.contains(this)

/**
 * Needs every char to be an uppercase hex digit and at least one to be non-zero: 00AB passes,
 * while 0000 and 00ab fail, and an empty id fails because allZeroes stays true.
 */
internal fun String.isProperBuildId(): Boolean {
    var allZeroes = true
    var allValidHex = true
    for (c in this) {
        allZeroes = allZeroes && (c == '0')
        allValidHex = allValidHex && (c in validHex)
    }
    return !allZeroes && allValidHex
}


private val validHex = "0123456789ABCDEF".toCharArray()
