/*
 * Checks how ParsedSymbolFile rates a Breakpad symbol file: FULL when it has a function, CFI_ONLY
 * when it has only stack records, and BROKEN for an unknown arch, a malformed id or an empty file.
 */
package ru.ok.tracer.nativesym

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ParsedSymbolFileTest {
    @TempDir
    lateinit var dir: File

    private fun quality(symbols: String) =
        ParsedSymbolFile.parse(File(dir, "current.sym").apply { writeText(symbols) }, dir.toPath()).quality

    @Test
    fun `quality needs a known arch and a proper build id, and FULL needs a function`() {
        val id = "67452301AB89EFCD0123456789ABCDEF0"
        assertEquals(ParsedSymbolFile.Quality.FULL, quality("MODULE Linux arm64 $id libfoo.so\nFILE 0 a.c\nFUNC 10 4 0 f\n"))
        assertEquals(ParsedSymbolFile.Quality.CFI_ONLY, quality("MODULE Linux arm64 $id libfoo.so\nSTACK CFI INIT 10 4\n"))
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality("MODULE Linux mips $id libfoo.so\nFUNC 10 4 0 f\n"))
        // The same id in lowercase is BROKEN, so the id check is case-sensitive.
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality("MODULE Linux arm64 ${id.lowercase()} libfoo.so\nFUNC 10 4 0 f\n"))
        // An id that is too short is BROKEN even when a function is present.
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality("MODULE Linux arm64 000000 libfoo.so\nFUNC 10 4 0 f\n"))
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality(""))
    }
}
