/*
 * Gzips a file's whole contents into an in-memory byte array.
 */
package ru.ok.tracer.util

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.file.Path
import java.util.zip.GZIPOutputStream

fun File.getGzip(): ByteArray {
    val baos = ByteArrayOutputStream()
    GZIPOutputStream(baos).use { outS ->
        FileInputStream(this).use {
            inS ->
            inS.copyTo(outS)
        }
    }
    // Read only after the gzip stream closes, so its trailer is in the buffer.
    return baos.toByteArray()
}

fun Path.getGzip(): ByteArray {
    return toFile().getGzip()
}
