@file:JvmName("ParsedSymbolFileKt")

package ru.ok.tracer.nativesym

internal fun String.isKnownArch() = ParsedSymbolFile.knownValidArches.contains(this)

/**
 * Accepts uppercase hex only. An empty id and all-zero ids such as "0000" are rejected.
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
