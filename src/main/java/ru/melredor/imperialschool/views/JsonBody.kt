/*
 * Requests and undoes Brotli or gzip compression on JSON responses. read takes the
 * Content-Encoding header and returns the decoded bytes, passing the raw read and each
 * decompression through Net.bounded with one limit.
 */
package ru.melredor.imperialschool.views

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.brotli.dec.BrotliInputStream

object JsonBody {
    fun configure(connection: HttpURLConnection) {
        connection.setRequestProperty("Accept-Encoding", "br, gzip")
        connection.setRequestProperty("Accept", "application/json")
    }

    fun endpoint(actual: String, expected: String): Boolean =
        actual == expected || actual == "$expected.br"

    fun read(input: InputStream, encoding: String?, url: String, limit: Long): ByteArray {
        val used = encoding.orEmpty().split(',')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() && it != "identity" }
        // For example, "gzip, br" yields [gzip, br] and is undone as br then gzip, while a missing
        // or identity-only header yields no steps.
        if (used.size > 2 || used.any { it != "br" && it != "gzip" })
            throw JsonTransferException("Сервер использует неподдерживаемое сжатие JSON. Повторите обновление позже.")
        var body = Net.bounded(input, limit)
        // Encodings are undone in reverse order of application.
        val steps = used.asReversed().toMutableList()
        // A .json.br path implies Brotli even when the header omits it, and that step runs last.
        if (URL(url).path.endsWith(".json.br") && "br" !in used) steps += "br"
        try {
            for (step in steps) {
                val stream = if (step == "br") BrotliInputStream(ByteArrayInputStream(body))
                else GZIPInputStream(ByteArrayInputStream(body))
                stream.use { body = Net.bounded(it, limit) }
            }
            return body
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: Exception) {
            throw JsonTransferException("Не удалось распаковать JSON с сервера. Повторите обновление.", e)
        }
    }
}
