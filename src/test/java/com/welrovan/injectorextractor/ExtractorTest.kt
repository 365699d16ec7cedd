/*
 * Tests an Extractor that pulls text out of an APK signing block, along with the command-line
 * entry point around it. Each test builds a small file with apk(), which lays out filler, an
 * optional signing block, a ZIP end record and an optional comment. It then checks what extract,
 * hasData or the CLI returns for that file. The rule field gives each test a fresh temporary
 * folder, so every built file is removed after its test.
 */
package com.welrovan.injectorextractor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ExtractorTest {
    @get:Rule
    val folder = TemporaryFolder()

    // 12 zero bytes stand for a pair's length and ID, so the injected text follows a zero.
    private val pairs = ByteArray(12) + "injected".toByteArray()

    @Test
    fun cliPrintsTheTextOrOneEmptyLine() {
        assertEquals("injected" + System.lineSeparator(), runCli(apk(pairs)))
        assertEquals(System.lineSeparator(), runCli(apk(null)))
    }

    @Test
    fun extractReturnsTheText() {
        assertEquals("injected", Extractor().extract(apk(pairs)))
        // With a filler of 100 bytes instead of the default BUFFER_SIZE + 1, the signing block
        // sits nearer the start of a shorter file.
        assertEquals("injected", Extractor().extract(apk(pairs, filler = 100)))
        // Each call closes the file it opened, whether it returns or throws.
        val openFiles = File("/proc/self/fd").list()!!.size
        Extractor().extract(apk(pairs))
        assertThrows(IllegalArgumentException::class.java) { Extractor().extract(apk(null)) }
        // Counting entries in /proc/self/fd only works where that directory exists, as on Linux;
        // elsewhere list() returns null and the !! throws.
        assertEquals(openFiles, File("/proc/self/fd").list()!!.size)
    }

    @Test
    fun hasDataTellsWhetherTheTextIsThere() {
        assertTrue(Extractor().hasData(apk(pairs)))
        assertFalse(Extractor().hasData(apk(null)))
        assertFalse(Extractor().hasData(apk(null, filler = 100)))
        // A filler of 0 leaves a file that holds nothing but the end record.
        assertFalse(Extractor().hasData(apk(null, filler = 0)))
    }

    @Test
    fun zipCommentAfterTheEndRecordIsSkipped() {
        assertEquals("injected", Extractor().extract(apk(pairs, "a zip comment")))
    }

    @Test
    fun onlyTheLast1024BytesAreRead() {
        val text = "a".repeat(1023)
        // With 1023 characters, the zero before the text still falls within the last 1024 bytes
        // read. One more character pushes it out, and extract throws "Trim failed!".
        assertEquals(text, Extractor().extract(apk(ByteArray(12) + text.toByteArray())))
        val error = assertThrows(IllegalArgumentException::class.java) {
            Extractor().extract(apk(ByteArray(12) + "a".repeat(1024).toByteArray()))
        }
        assertEquals("Trim failed!", error.message)
    }

    @Test
    fun zeroAtTheEndGivesEmptyText() {
        // An extra zero byte after the text means nothing follows the last zero.
        val file = apk(pairs + ByteArray(1))
        assertEquals("", Extractor().extract(file))
        assertFalse(Extractor().hasData(file))
    }

    private fun runCli(file: File): String {
        val out = ByteArrayOutputStream()
        val original = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            ExtractorCli.main(arrayOf(file.path))
        } finally {
            System.setOut(original)
        }
        return out.toString("UTF-8")
    }

    // Filler, then the signing block when pairs are given, an empty central directory and the end record.
    private fun apk(pairs: ByteArray?, comment: String = "", filler: Int = Extractor.BUFFER_SIZE + 1): File {
        val block = if (pairs == null) ByteArray(0) else {
            // The size counts the pairs, the trailing 8-byte size and the 16-byte magic, so 20
            // bytes of pairs give 44.
            val size = littleEndian(8) { putLong(pairs.size + 24L) }
            size + pairs + size + Extractor.SIGNING_BLOCK_MAGIC
        }
        val cdOffset = filler + block.size
        // The 12 zero bytes fill the disk numbers, entry counts and central directory size, so the
        // offset and comment length land at their little-endian ZIP positions.
        val endRecord = Extractor.EOCD_SIG + ByteArray(12) +
                littleEndian(6) { putInt(cdOffset); putShort(comment.length.toShort()) }
        val file = folder.newFile()
        file.writeBytes(ByteArray(filler) + block + endRecord + comment.toByteArray())
        return file
    }

    /**
     * Any bytes that fill does not write stay zero, and writing past size throws
     * BufferOverflowException.
     */
    private fun littleEndian(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()
}
