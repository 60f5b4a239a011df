/*
 * Covers the size bound and two file helpers: Net.bounded returns a stream only when it fits the
 * limit, Net.atomic creates missing folders and swaps the whole content in, and Net.sha hashes a
 * file.
 */
package ru.melredor.imperialschool.views

import java.io.ByteArrayInputStream
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NetTest {
    @Test
    fun boundedReadsUpToTheLimitAndFailsPastIt() {
        val bytes = ByteArray(100_000) { it.toByte() }
        assertArrayEquals(bytes, Net.bounded(ByteArrayInputStream(bytes), 100_000))
        // The limit is inclusive, so 100 000 bytes pass a limit of 100 000 and fail one byte below
        // it.
        assertThrows(IllegalArgumentException::class.java) { Net.bounded(ByteArrayInputStream(bytes), 99_999) }
    }

    @Test
    fun atomicReplacesTheWholeFileAndLeavesNoTemporaryOneAndShaIsLowercaseHex() {
        val folder = Files.createTempDirectory("net").toFile()
        val file = folder.resolve("deep/state.json")
        Net.atomic(file, "old".toByteArray())
        Net.atomic(file, "abc".toByteArray())
        assertEquals("abc", file.readText())
        assertEquals(listOf("state.json"), file.parentFile!!.list()!!.toList())
        // The expected value is the SHA-256 of "abc", which is a standard digest, in lowercase
        // hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Net.sha(file))
    }
}
