package ru.melredor.imperialschool.views

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

object Net {
    private fun open(url: String): HttpURLConnection {
        val remote = URL(url)
        requireView(remote.protocol == "https", "Неверный адрес сервера")
        return (remote.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            instanceFollowRedirects = false
        }
    }

    private fun <T> fetch(connection: HttpURLConnection, read: (InputStream) -> T): T = try {
        requireView(connection.responseCode == 200, "Сервер вернул HTTP ${connection.responseCode}. Повторите попытку позже.")
        connection.inputStream.use(read)
    } finally {
        connection.disconnect()
    }

    /**
     * A JSON document over HTTPS, decoded as JsonBody reads it and never longer than limit.
     */
    fun json(url: String, limit: Long): ByteArray {
        val connection = open(url).also(JsonBody::configure)
        return fetch(connection) { JsonBody.read(it, connection.getHeaderField("Content-Encoding"), url, limit) }
    }

    fun get(url: String, limit: Long): ByteArray = fetch(open(url)) { bounded(it, limit) }

    /**
     * Reads the whole stream, failing as soon as it holds more than limit bytes.
     */
    fun bounded(input: InputStream, limit: Long): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(65_536)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) return output.toByteArray()
            requireView(output.size() + count.toLong() <= limit, "Ответ сервера слишком большой")
            output.write(buffer, 0, count)
        }
    }

    /**
     * Writes beside the target, syncs, then moves over it, so readers see the old or the new file whole.
     */
    fun atomic(file: File, bytes: ByteArray) {
        file.parentFile!!.mkdirs()
        val temporary = File(file.parentFile, ".${UUID.randomUUID()}.part")
        try {
            temporary.outputStream().use { it.write(bytes); it.fd.sync() }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            temporary.delete()
        }
    }

    fun sha(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Downloads the APK into file, refusing anything longer than size.
     */
    fun installer(url: String, file: File, size: Long) {
        fetch(open(url)) { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                var total = 0L
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    requireView(total <= size, "Установщик больше заявленного размера")
                    output.write(buffer, 0, count)
                }
                output.fd.sync()
            }
        }
    }
}
