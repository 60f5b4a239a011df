/*
 * Manages a once-a-day weather wallpaper chosen by the server. It describes the pseudo-collection,
 * checks the server's JSON document, caches that document under the repository root and turns it
 * into a WeatherFrame with a status, title and timing. refresh drives the flow: it reads the
 * cache, resolves a frame, reloads and rewrites the cache when forced or due, resolves again, and
 * downloads the phone image only for a ready frame. validate runs on every load and every cached
 * read, so a cached document that fails it is treated as absent.
 */
package ru.melredor.imperialschool.views

import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object DailyWeather {
    const val ID = "__weather_day__"
    /**
     * True only when the source is "weather" and the collection is ID.
     */
    fun active(s: Selection) = s.source == "weather" && s.collection == ID
    fun collection() = JSONObject().put("id", ID).put("type", "weather")
        .put("title", "Погода дня — выбор сервера")
        .put("formats", JSONObject().put("phone", JSONObject().put("width", 1440).put("height", 3120)))
        .put("sources", JSONArray(listOf("real", "game-world").map { JSONObject().put("id", it)
            .put("title", if (it == "real") "Погода с сервера" else "Игровой мир")
            .put("current_url", endpoint(it)) }))

    /**
     * Returns a path relative to SITE, which refresh's default loader prepends. requireView
     * rejects any source other than "real" or "game-world", which is why path and validate call
     * this first.
     */
    fun endpoint(source: String): String {
        requireView(source in listOf("real", "game-world"), "Погода дня доступна для серверной погоды и игрового мира")
        return "weather/daily/$source/current.json"
    }

    /**
     * A document whose status is not "ready" must have an empty files object and skips every later
     * check. Its selection_date must still parse as an ISO date, or LocalDate.parse throws. A
     * ready document needs a positive valid_from, a valid_until after it and a positive
     * refresh_after.
     */
    fun validate(p: JSONObject, source: String): JSONObject {
        endpoint(source)
        requireView(p.optInt("schema") == 1 && p.optString("document_type") == "weather-of-day" &&
            p.optString("type") == "weather" && p.optString("source_id") == source,
            "Неверный документ погоды дня")
        requireView(p.optString("status") in listOf("ready", "not_ready", "disabled"), "Неверный статус погоды дня")
        LocalDate.parse(p.getString("selection_date"))
        val files = p.getJSONObject("files")
        requireView(files.length() <= 20, "Неверный список файлов погоды дня")
        if (p.optString("status") != "ready") {
            requireView(files.length() == 0, "Неготовая погода дня содержит файлы")
            return p
        }
        requireView(packId.matches(p.getString("collection_id")), "Неверная коллекция погоды дня")
        // A copy of the document with id set to collection_id, passed to the Weather helpers as
        // the collection.
        val collection = JSONObject(p.toString()).put("id", p.getString("collection_id"))
        Weather.current(p, collection, source)
        val from = Weather.time(p.optString("valid_from"))
        val until = Weather.time(p.optString("valid_until"))
        requireView(from > 0 && until > from && Weather.time(p.optString("refresh_after")) > 0, "Неверный срок погоды дня")
        if (p.has("forecast_valid_until") && !p.isNull("forecast_valid_until")) requireView(
            Weather.time(p.optString("forecast_valid_until")) > from, "Неверный срок прогноза погоды дня")
        requireView(files.length() > 0, "Нет файлов погоды дня")
        val formats = p.getJSONObject("formats")
        // Each file key must also appear in formats with a width and height in 1..16384.
        // getJSONObject throws when a format has no size entry.
        files.keys().forEach { format ->
            requireView(packId.matches(format), "Неверный формат погоды дня")
            val size = formats.getJSONObject(format)
            requireView(size.getInt("width") in 1..16384 && size.getInt("height") in 1..16384,
                "Неверные размеры погоды дня")
            val item = files.getJSONObject(format)
            Weather.file(item, collection, format)
            if (item.has("image_url")) requireView(item.getString("image_url") ==
                "weather/daily/$source/current-$format.jpg", "Неверный адрес погоды дня")
        }
        if (p.has("image_url")) requireView(p.getString("image_url") ==
            "weather/daily/$source/current.jpg", "Неверный адрес погоды дня")
        return p
    }

    private fun path(repo: Repository, s: Selection): File {
        endpoint(s.weatherSource)
        return File(repo.root, "weather-daily/${s.weatherSource}.json")
    }
    /**
     * Any read, parse or validation failure yields null, which makes refresh reload.
     */
    fun cached(repo: Repository, s: Selection): JSONObject? = try {
        JSONObject(path(repo, s).readText()).also { validate(it.getJSONObject("current"), s.weatherSource) }
    } catch (_: Exception) { null }

    /**
     * The expiry is the earlier of valid_until and forecast_valid_until. For example, 12:00 and
     * 10:00 give 10:00, and a missing forecast leaves valid_until. The next refresh time is the
     * smaller of checked_at plus 60 s and refresh_after.
     */
    fun resolve(saved: JSONObject?, s: Selection, now: Long): WeatherFrame {
        var title = if (s.weatherSource == "real") "Погода с сервера" else "Игровой мир"
        if (saved == null) return WeatherFrame("missing", null, title, 0, now, "Получаю погоду дня…")
        val current = saved.getJSONObject("current")
        validate(current, s.weatherSource)
        if (s.weatherSource == "game-world")
            title = current.optJSONObject("source")?.optString("setting").orEmpty().ifBlank { title }
        title = listOf(title, current.optString("title")).filter { it.isNotBlank() }.joinToString(" · ")
        // For example, checked_at 1000 gives a next check at 61000.
        val check = saved.optLong("checked_at") + 60_000
        val refresh = Weather.time(current.optString("refresh_after")).takeIf { it > 0 } ?: Long.MAX_VALUE
        if (current.optString("status") != "ready")
            return WeatherFrame(current.optString("status"), null, title, now + 60_000, min(check, refresh),
                if (current.optString("status") == "disabled") "Источник погоды дня отключён на сервере." else "На сервере нет готового кадра погоды дня.")
        val until = min(Weather.time(current.getString("valid_until")),
            Weather.time(current.optString("forecast_valid_until")).takeIf { it > 0 } ?: Long.MAX_VALUE)
        if (now < Weather.time(current.getString("valid_from")) || now >= until) {
            return WeatherFrame("stale", null, title, 0, min(check, refresh), "Погода дня устарела. Сохранены последние обои.")
        }
        val phone = current.getJSONObject("files").optJSONObject("phone")
        // A phone file whose height is not greater than its width counts as not_ready. The
        // 1440×3120 format declared in collection passes this test.
        return if (phone == null || phone.getInt("height") <= phone.getInt("width")) WeatherFrame("not_ready", null, title, until, min(check, refresh), "У выбранной сервером коллекции нет готового формата для телефона. Сохранены последние обои.")
        else WeatherFrame("ready", JSONObject(current.toString()).put("file", phone)
            .put("valid_until", Instant.ofEpochMilli(until).toString()), title, until, min(check, refresh), "")
    }

    fun image(frame: WeatherFrame): ImageFile {
        requireView(frame.status == "ready", "Нет текущего кадра погоды дня")
        // row is set only for ready frames, and the status check above guarantees one.
        val f = frame.row!!.getJSONObject("file")
        return ImageFile(f.getString("url"), f.getInt("width"), f.getInt("height"), f.getLong("bytes"), f.getString("sha256"))
    }

    fun refresh(repo: Repository, s: Selection, force: Boolean, stopped: () -> Boolean = { false },
                load: (String) -> JSONObject = { JSONObject(String(Net.json(
                    "$SITE${it}?v=${System.currentTimeMillis()}", 5000000L), Charsets.UTF_8)) },
                fetch: (ImageFile, File) -> Unit = { f, file -> fetchImage(f, file) }, now: Long = System.currentTimeMillis()): WeatherFrame {
        val saved = cached(repo, s)
        var frame = resolve(saved, s, now)
        // Reload when forced, nothing is cached, the clock went back, or the cached frame is due
        if (force || saved == null || now < saved.optLong("checked_at") || frame.refresh <= now) {
            val current = validate(load(endpoint(s.weatherSource)), s.weatherSource)
            // A stop after loading returns the old frame and leaves the cache untouched.
            if (stopped()) return frame
            val row = JSONObject().put("current", current).put("checked_at", now)
            // The cache is written before resolving, so the next cached read sees the new
            // checked_at and skips reloading until it is due again.
            Net.atomic(path(repo, s), row.toString().toByteArray())
            frame = resolve(row, s, now)
        }
        // fetch runs on every call that ends with a ready frame, not only after a reload.
        if (frame.status == "ready" && !stopped()) {
            val image = image(frame)
            fetch(image, repo.weatherPath(image))
        }
        return frame
    }
}
