/*
 * Keeps weather pairs and images on disk under the repository root. Pairs are JSON files keyed by
 * collection id, weather source, optional local key and format. Images are named by SHA-256 and
 * accepted only when size, hash and decoded dimensions match the ImageFile. Downloads pass through
 * a temporary file that is moved into place after that check.
 */
package ru.melredor.imperialschool.views

import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.NoSuchAlgorithmException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Active daily weather overrides the selected collection; a missing collection or one without
 * weather raises an error.
 */
fun Repository.weatherCollection(data: Catalogue, s: Selection): JSONObject =
    if (DailyWeather.active(s)) DailyWeather.collection() else data.collections.firstOrNull { it.id == s.collection }?.weather
        ?: error("Погодная коллекция недоступна")

/**
 * Example: id c1, source s, local key k and format f give c1/s/k/f; without local weather it is
 * c1/s/f.
 */
@Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
fun weatherScope(c: JSONObject, s: Selection) =
    c.getString("id") + "/" + s.weatherSource + "/" +
        (if (LocalWeather.active(s)) LocalWeather.key(s) + "/" else "") + Weather.format(c, s)

fun Repository.weatherPair(c: JSONObject, s: Selection): JSONObject? =
    try {
        JSONObject(
            File(root, "weather/${weatherScope(c, s)}.json").readText(),
        )
    } catch (e: Exception) {
        // A missing file and malformed JSON both read as no stored pair.
        null
    }

@Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
fun Repository.storePair(c: JSONObject, s: Selection, current: JSONObject, forecast: JSONObject) {
    val file = File(root, "weather/${weatherScope(c, s)}.json")
    // Both halves sit under the current and forecast keys, the shape refreshWeatherPair reads
    // back.
    Net.atomic(
        file,
        JSONObject().put("current", current).put("forecast", forecast).toString().encodeToByteArray(),
    )
}

fun Repository.weatherPath(f: ImageFile) =
    File(root, "weather-images/${f.sha256}.jpg")

fun validImage(path: File, f: ImageFile): Boolean = try {
    // Short-circuiting means hashing and decoding only run once the byte length matches.
    path.isFile && path.length() == f.bytes && Net.sha(path) == f.sha256 &&
        BitmapFactory.Options().run {
            // Only bounds are decoded, so the pixels are not loaded.
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(path.path, this)
            outWidth == f.width && outHeight == f.height
        }
} catch (e: Exception) {
    false
}

@Throws(IOException::class)
fun writeImage(input: InputStream, path: File, f: ImageFile) {
    path.parentFile!!.mkdirs()
    val temporary = File(path.parentFile, ".${UUID.randomUUID()}.part")
    try {
        temporary.outputStream().use { output ->
            val buffer = ByteArray(65_536)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Aborts as soon as the stream exceeds the expected size.
                if (total > f.bytes) throw PublishedAssetChanged("Изображение по постоянному URL изменилось")
                output.write(buffer, 0, read)
            }
            output.fd.sync()
        }
        if (!validImage(temporary, f)) {
            throw PublishedAssetChanged("Размер, SHA-256 или разрешение изображения не совпадает")
        }
        // The move happens only after validation, so this function puts only checked files at
        // path.
        Files.move(
            temporary.toPath(),
            path.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    } catch (failure: Throwable) {
        // The partial file is removed on any failure before rethrowing.
        temporary.delete()
        throw failure
    }
    temporary.delete()
}

fun fetchImage(f: ImageFile, path: File): File {
    // An already valid file is returned without any request.
    if (validImage(path, f)) return path
    var url = URL(Weather.imageURL(f))
    // Redirects are followed by hand so that every hop is checked against the allowed host.
    repeat(4) {
        requireView(
            url.protocol == "https" && url.host == "games.example" &&
                url.userInfo == null && url.port in listOf(-1, 443),
            "Неверный адрес изображения",
        )
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = false
        try {
            val code = connection.responseCode
            if (code in 300..399) {
                // Relative Location values resolve against the current URL.
                url = URL(url, connection.getHeaderField("Location") ?: error("Нет адреса"))
                return@repeat
            }
            // Missing or gone files signal a changed asset, not a plain download failure.
            if (code in listOf(404, 410)) throw PublishedAssetChanged("Погодный файл на сервере обновлён")
            requireView(
                code in 200..299,
                "Не удалось скачать изображение",
            )
            connection.inputStream.use { stream -> writeImage(stream, path, f) }
            return path
        } finally {
            connection.disconnect()
        }
    }
    error("Слишком много перенаправлений")
}

/**
 * Online selections look up images by hash under online/, others at the phone image's url under
 * root; an invalid or absent file yields null.
 */
fun Repository.cachedScene(scene: Scene, s: Selection): File? {
    val phone = scene.phone()
    val path = if (online(s)) {
        File(root, "online/${phone.sha256}.jpg")
    } else {
        File(root, phone.url)
    }
    return path.takeIf { validImage(path, phone) }
}
