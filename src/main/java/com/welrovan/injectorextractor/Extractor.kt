package com.welrovan.injectorextractor

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

class Extractor {
    fun hasData(file: File): Boolean {
        // Only IllegalArgumentException means no data; other failures propagate.
        return try {
            extract(file).isNotEmpty()
        } catch (error: IllegalArgumentException) {
            false
        }
    }

    fun extract(file: File): String = readValue(file)

    private fun readValue(file: File): String {
        return RandomAccessFile(file, "r").use { randomAccessFile ->
            val cdOffset = getCdOffset(file.length(), randomAccessFile)
            // A central directory in the first 24 bytes, as in an empty zip, leaves no room for the block.
            if (cdOffset < 24) throw IllegalArgumentException("Can't find Apk Signing Block Magic!")

            val blockFooter = ByteArray(24)
            // The 24 bytes just before the central directory are an 8-byte little-endian size followed
            // by the 16-byte SIGNING_BLOCK_MAGIC.
            randomAccessFile.seek(cdOffset.toLong() - 16 - 8)
            randomAccessFile.readFully(blockFooter)
            assertSigningMagic(blockFooter.copyOfRange(8, blockFooter.size))

            readValue(cdOffset, blockFooter, randomAccessFile)
        }
    }

    private fun assertSigningMagic(magic: ByteArray) =
        magic.contentEquals(SIGNING_BLOCK_MAGIC) ||
                throw IllegalArgumentException("Can't find Apk Signing Block Magic!")

    private fun readValue(cdOffset: Int, blockFooter: ByteArray, randomAccessFile: RandomAccessFile): String {
        val size = ByteBuffer.wrap(blockFooter).order(ByteOrder.LITTLE_ENDIAN).long

        // Larger sizes are capped, so only the last MAX_SIZE bytes before the size field are read.
        val actualSize = if (size <= MAX_SIZE) {
            size.toInt()
        } else {
            MAX_SIZE
        }

        randomAccessFile.seek(cdOffset.toLong() - 16 - 8 - actualSize)

        val injectedData = ByteArray(actualSize)
        randomAccessFile.readFully(injectedData)

        val trimmedInjectedData = injectedData.trim()

        // Succeeds only when at least one zero byte was read, so the text is whatever follows the
        // last zero; an all-non-zero or empty read is rejected.
        return if (trimmedInjectedData.size != injectedData.size) {
            String(trimmedInjectedData, StandardCharsets.UTF_8)
        } else {
            throw IllegalArgumentException("Trim failed!")
        }
    }

    // Keeps only the trailing run of non-zero bytes.
    private fun ByteArray.trim(): ByteArray {
        val list = arrayListOf<Byte>()
        for (byte in this.reversed()) {
            if (byte != ZERO) {
                list.add(byte)
            } else {
                break
            }
        }
        return list.reversed().toByteArray()
    }

    private fun getCdOffset(fileSize: Long, randomAccessFile: RandomAccessFile): Int {
        val commentSize = getCommentSize(randomAccessFile)
        // The central directory offset field ends 2 bytes (comment length) before the comment.
        val offsetEoCd = 6 + commentSize
        randomAccessFile.seek(fileSize - offsetEoCd)

        val cdOffsetBuf = ByteArray(CD_OFFSET_SIZE)
        randomAccessFile.readFully(cdOffsetBuf)
        val cdOffsetBBuf = ByteBuffer.wrap(cdOffsetBuf)
        cdOffsetBBuf.order(ByteOrder.LITTLE_ENDIAN)
        return cdOffsetBBuf.int
    }

    private fun getCommentSize(randomAccessFile: RandomAccessFile): Int {
        // A file shorter than the BUFFER_SIZE window is scanned whole, less its last byte.
        val bufferSize = (randomAccessFile.length() - 1).coerceIn(0, BUFFER_SIZE.toLong()).toInt()
        randomAccessFile.seek(randomAccessFile.length() - 1 - bufferSize)

        val inputBuf = ByteArray(bufferSize)
        randomAccessFile.readFully(inputBuf)

        var commentSize = 0
        // Starts at bufferSize - 4 so i + 3 stays in range; scanning backwards finds the last
        // signature, and none leaves 0.
        for (i in bufferSize - 4 downTo 0) {
            if (inputBuf[i] == EOCD_SIG[0] &&
                inputBuf[i + 1] == EOCD_SIG[1] &&
                inputBuf[i + 2] == EOCD_SIG[2] &&
                inputBuf[i + 3] == EOCD_SIG[3]) {
                // Bytes from the signature to the end of file, minus the fixed record fields, give
                // the comment length; with no comment, i = bufferSize - 21 gives 0.
                commentSize = bufferSize - i - EOCD_FIELDS_SIZE + 1
                break
            }
        }

        return commentSize
    }

    companion object {
        val EOCD_SIG = byteArrayOf(0x50, 0x4b, 0x05, 0x06)
        private const val EOCD_FIELDS_SIZE = 22
        val SIGNING_BLOCK_MAGIC = byteArrayOf(
            0x41,
            0x50,
            0x4b,
            0x20,
            0x53,
            0x69,
            0x67,
            0x20,
            0x42,
            0x6c,
            0x6f,
            0x63,
            0x6b,
            0x20,
            0x34,
            0x32
        )
        val BUFFER_SIZE = 65047
        private const val CD_OFFSET_SIZE = 4
        val MAX_SIZE = 1024
        val ZERO: Byte = 0x00
    }
}
