/*
 * Validates weather collection metadata, current-weather and forecast documents, and downloadable
 * ZIP manifests, then turns a current/forecast pair into a displayable frame. validateCollection
 * checks a collection's renditions and sources, and format picks the portrait rendition that
 * forecast, file and frameFile check against. resolve combines a pair with the selection and the
 * clock into a WeatherFrame holding a status, the active interval, a recheck time and a refresh
 * time, and details renders a frame as one text line. descriptor and packageManifest check a
 * published ZIP and its manifest against the same collection. Timestamps go through time, where an
 * unparseable value becomes 0.
 */
package ru.melredor.imperialschool.views

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

internal object Weather {
    /**
     * Parses an ISO-8601 instant to epoch milliseconds. Any parse failure, including an empty
     * string, yields 0, which callers either filter out with it > 0 or compare as the earliest
     * moment.
     */
    fun time(value: String): Long = try {
        Instant.parse(value).toEpochMilli()
    } catch (e: Exception) {
        0
    }

    /**
     * org.json's isNull is true for both a JSON null and a missing key, so both cases compare as
     * an empty world in identity.
     */
    private fun world(value: JSONObject) = if (value.isNull("world_id")) "" else value.optString("world_id")

    /**
     * True only when both documents name the same collection, source, world and location revision;
     * resolve treats a mismatch as a stale pair.
     */
    fun identity(current: JSONObject, forecast: JSONObject): Boolean {
        return current.optString("collection_id") == forecast.optString("collection_id") &&
            current.optString("source_id") == forecast.optString("source_id") &&
            world(current) == world(forecast) &&
            current.optString("location_revision") == forecast.optString("location_revision")
    }

    // Portrait renditions only: taller than wide.
    fun formats(collection: JSONObject): List<String> {
        val formats = collection.getJSONObject("formats")
        return formats.keys().asSequence().filter {
            // Example: a 1080x1920 rendition is kept, while 1920x1080 or a square 1000x1000 is
            // dropped.
            formats.getJSONObject(it).getInt("height") > formats.getJSONObject(it).getInt("width")
        }.toList()
    }

    /**
     * Returns the selected rendition if it is portrait. With "auto" or an empty selection it
     * prefers a key named "phone", else the first portrait key: portrait keys [tablet, phone] give
     * "phone", and [tablet] alone gives "tablet". A named selection that is no longer portrait
     * fails the second check instead of falling back.
     */
    fun format(collection: JSONObject, selection: Selection): String {
        val phone = formats(collection)
        requireView(phone.isNotEmpty(), "В наборе нет формата для телефона")
        requireView(
            selection.weatherFormat in listOf("auto", "") || phone.contains(selection.weatherFormat),
            "Выбранный формат больше недоступен. Выберите коллекцию заново."
        )
        return selection.weatherFormat.takeIf { it in phone } ?: phone.firstOrNull { it == "phone" } ?: phone.first()
    }

    fun sources(collection: JSONObject) = collection.getJSONArray("sources").objects()

    /**
     * Matches by id, and an unknown id throws IllegalStateException through error.
     */
    fun source(collection: JSONObject, id: String) = sources(collection).firstOrNull { it.getString("id") == id }
        ?: error("Источник погоды недоступен")

    /**
     * Requires a collection id and rendition keys matching packId, 1 to 20 renditions, and each
     * side 1..16384 pixels. It also requires 1 or 2 sources with distinct ids, each "real" or
     * "game-world", and every URL checked by JsonBody.endpoint against an expected path.
     */
    fun validateCollection(collection: JSONObject) {
        val renditions = collection.getJSONObject("formats")
        val identifiers = renditions.keys().asSequence().toList()
        requireView(
            packId.matches(collection.getString("id")) && identifiers.size in 1..20,
            "Неверная погодная коллекция"
        )
        for (rendition in identifiers) {
            val value = renditions.getJSONObject(rendition)
            requireView(
                packId.matches(rendition) && value.getInt("width") in 1..16384 && value.getInt("height") in 1..16384,
                "Неверный формат"
            )
        }
        requireView(
            sources(collection).size in 1..2 && sources(collection).map { it.getString("id") }.distinct().size == sources(collection).size,
            "Нет источников погоды"
        )
        for (source in sources(collection)) {
            val sourceID = source.getString("id")
            // For collection "x", a game-world source expects
            // "weather/x/sources/game-world/current.json" and a real source expects
            // "weather/x/current.json"; forecasts follow the same base, e.g.
            // "forecast-phone.json".
            val base = "weather/${collection.getString("id")}/" + if (sourceID == "game-world") "sources/game-world/" else ""
            requireView(
                sourceID in listOf("real", "game-world") && JsonBody.endpoint(source.getString("current_url"), "${base}current.json"),
                "Неверный источник"
            )
            // Every rendition needs a forecast entry, since getString throws when the source's
            // forecasts object lacks that key.
            for (rendition in identifiers) {
                requireView(
                    JsonBody.endpoint(source.getJSONObject("forecasts").getString(rendition), "${base}forecast-$rendition.json"),
                    "Неверный адрес прогноза"
                )
            }
        }
    }

    /**
     * Returns the same object after checking schema 1, type, collection and source ids, and the
     * presence of location_revision and timezone.
     */
    fun current(value: JSONObject, collection: JSONObject, source: String) = value.also {
        requireView(
            it.optInt("schema") == 1 &&
                it.optString("type") == "weather" &&
                it.optString("collection_id") == collection.getString("id") &&
                it.optString("source_id") == source &&
                it.has("location_revision") &&
                it.has("timezone"),
            "Неверная текущая погода"
        )
    }

    fun frameFile(collection: JSONObject, selection: Selection, frame: WeatherFrame): ImageFile {
        // In daily mode the image comes from DailyWeather and the row is not read; otherwise the
        // frame must carry a row, or !! throws.
        if (DailyWeather.active(selection)) return DailyWeather.image(frame)
        return file(frame.row!!.getJSONObject("file"), collection, format(collection, selection))
    }

    /**
     * Accepts only a JPEG entry for the target rendition with its exact pixel size. The URL must
     * be collections/<id>/files/...-<format>.jpg, the digest 64 lowercase hex digits, and the size
     * 1 to 100,000,000 bytes.
     */
    fun file(file: JSONObject, collection: JSONObject, targetFormat: String): ImageFile
    {
        val rendition = collection.getJSONObject("formats").getJSONObject(targetFormat)
        val id = collection.getString("id")
        requireView(
            file.optString("format") == "jpeg" &&
                file.optString("rendition") == targetFormat &&
                file.getInt("width") == rendition.getInt("width") &&
                file.getInt("height") == rendition.getInt("height") &&
                "collections/$id/files/[a-z0-9-]+-$targetFormat\\.jpg".toRegex().matches(file.getString("url")) &&
                "[a-f0-9]{64}".toRegex().matches(file.getString("sha256")) &&
                file.getLong("bytes") in 1..100_000_000,
            "Неверный погодный JPEG"
        )
        return ImageFile(file.getString("url"), file.getInt("width"), file.getInt("height"), file.getLong("bytes"), file.getString("sha256"))
    }

    fun forecast(value: JSONObject, collection: JSONObject, source: String, targetFormat: String): JSONObject
    {
        requireView(
            value.optInt("schema") == 1 &&
                value.optString("document_type") == "weather-forecast" &&
                value.optString("collection_id") == collection.getString("id") &&
                value.optString("source_id") == source &&
                value.optString("format") == targetFormat &&
                value.has("location_revision"),
            "Неверный прогноз"
        )
        // An unavailable forecast skips the time, version and interval checks and is returned as
        // it is.
        if (value.optString("status") == "unavailable") return value
        // generated_at must parse to a nonzero time, and valid_until must be strictly later.
        requireView(
            time(value.optString("generated_at")) > 0 && time(value.optString("valid_until")) > time(value.optString("generated_at")) && value.has("contract_version"),
            "Неверный срок прогноза"
        )
        // package_version must be present, as JSON null or a non-blank string; a missing key, a
        // number or a blank string all fail.
        requireView(
            value.has("package_version") && (value.isNull("package_version") || value.get("package_version") is String && value.getString("package_version").isNotBlank()),
            "Прогноз на сайте обновляется. Повторю загрузку."
        )
        val intervals = value.getJSONArray("intervals").objects()
        requireView(intervals.size <= 2_000, "Прогноз слишком большой")
        // Every interval must end after it starts, but only ready intervals need a valid file plus
        // state_id and moon_phase.
        for (interval in intervals) {
            requireView(time(interval.optString("valid_until")) > time(interval.optString("valid_from")), "Неверный интервал")
            if (interval.optString("status") == "ready") {
                file(interval.getJSONObject("file"), collection, targetFormat)
                requireView(interval.has("state_id") && interval.has("moon_phase"), "Нет состояния кадра")
            }
        }
        return value
    }

    /**
     * Checks run in order and the first that matches decides: no pair gives missing, an identity
     * mismatch gives stale, then unavailable, an unknown current status, a clock outside the
     * forecast window, and finally exactly one active interval.
     */
    fun resolve(pair: JSONObject?, collection: JSONObject, selection: Selection, now: Long): WeatherFrame {
        if (pair == null) return WeatherFrame("missing", refresh = now)
        val current = Weather.current(pair.getJSONObject("current"), collection, selection.weatherSource)
        val forecast = Weather.forecast(pair.getJSONObject("forecast"), collection, selection.weatherSource, Weather.format(collection, selection))
        val source = current.optJSONObject("source")
        // A real source always gets the fixed label; otherwise the source's setting is used, then
        // its name, then a default.
        val sourceText = if (selection.weatherSource == "real") "Погода с сервера" else source?.optString("setting").orEmpty()
            .ifBlank { source?.optString("name").orEmpty().ifBlank { "Игровой мир" } }
        // Earliest positive refresh_after of the two documents: 12:05 and 12:30 give 12:05. If
        // neither parses, the refresh time is now.
        val nextRequest = listOf(Weather.time(current.optString("refresh_after")), Weather.time(forecast.optString("refresh_after")))
            .filter { it > 0 }.minOrNull() ?: now
        if (!Weather.identity(current, forecast) || current.optString("timezone") != forecast.optString("timezone") && forecast.optString("status") != "unavailable") {
            return WeatherFrame("stale", title = sourceText, refresh = now)
        }
        if (current.optString("status") == "unavailable" || forecast.optString("status") == "unavailable") {
            return WeatherFrame("unavailable", title = sourceText, refresh = nextRequest)
        }
        // Statuses outside these four become not_ready; the listed ones continue to the time
        // checks.
        if (current.optString("status") !in listOf("ready", "not_ready", "stale", "unresolved_weather")) {
            return WeatherFrame("not_ready", title = sourceText, refresh = nextRequest)
        }
        // The forecast window is half-open: generated_at <= now < valid_until.
        if (now < Weather.time(forecast.optString("generated_at")) || now >= Weather.time(forecast.optString("valid_until"))) {
            return WeatherFrame("stale", title = sourceText, refresh = nextRequest)
        }
        // Intervals are half-open too, so two intervals sharing a boundary are not both active at
        // that instant.
        val active = forecast.getJSONArray("intervals").objects().filter {
            Weather.time(it.optString("valid_from")) <= now && now < Weather.time(it.optString("valid_until"))
        }
        // Next moment an interval starts or ends, or the forecast itself expires.
        val changes = forecast.getJSONArray("intervals").objects().flatMap {
            listOf(Weather.time(it.optString("valid_from")), Weather.time(it.optString("valid_until")))
        } + Weather.time(forecast.optString("valid_until"))
        // Example: intervals 10:00–11:00 and 11:00–12:00, forecast valid until 13:00, now 10:30.
        // The future times are 11:00, 11:00, 12:00 and 13:00, so recheck is 11:00. With no future
        // time it is one minute later.
        val recheck = changes.filter { it > now }.minOrNull() ?: (now + 60_000)
        // No active interval, or overlapping ones, gives not_ready while keeping both timers.
        if (active.size != 1) return WeatherFrame("not_ready", title = sourceText, next = recheck, refresh = nextRequest)
        val interval = active.single()
        return WeatherFrame(if (interval.optString("status") == "ready") "ready" else "not_ready", interval, sourceText, recheck, nextRequest)
    }

    /**
     * Returns null for a JSON null or a blank string.
     */
    fun packageVersion(forecast: JSONObject) = if (forecast.isNull("package_version")) null else forecast.getString("package_version").takeIf { it.isNotBlank() }

    /**
     * The digest is added as a query parameter, so a changed file gets a different URL.
     */
    fun imageURL(file: ImageFile) = "$SITE${file.url}?v=${file.sha256}"

    fun details(frame: WeatherFrame): String {
        // A non-blank message takes precedence over every derived text.
        frame.message.takeIf { it.isNotBlank() }?.let { return it }
        val row = frame.row ?: return if (frame.status == "stale") "Прогноз устарел. Сохранены последние обои." else "Нет актуальных погодных данных."
        // An unknown season maps to an empty string and drops out, while an unknown time of day or
        // weather falls back to its raw value below.
        val season = mapOf("spring" to "Весна", "summer" to "Лето", "autumn" to "Осень", "winter" to "Зима")[row.optString("season")].orEmpty()
        // An ISO local date is formatted with Russian month names; a missing or invalid date
        // becomes empty.
        val date = try { LocalDate.parse(row.getString("world_date")).format(DateTimeFormatter.ofPattern("d MMMM uuuu", Locale("ru"))) }
        catch (e: Exception) { "" }
        val time = mapOf("dawn" to "Рассвет", "day" to "День", "dusk" to "Закат", "night" to "Ночь")[row.optString("time_of_day")] ?: row.optString("time_of_day")
        val weather = mapOf(
            "clear" to "Ясно", "partly-cloudy" to "Переменная облачность", "overcast" to "Пасмурно", "fog" to "Туман",
            "drizzle" to "Морось", "rain" to "Дождь", "heavy-rain" to "Сильный дождь", "snow" to "Снег",
            "heavy-snow" to "Сильный снег", "freezing-precipitation" to "Ледяные осадки", "thunderstorm" to "Гроза",
            "thunderstorm-hail" to "Гроза с градом", "severe-thunderstorm" to "Сильная гроза"
        )[row.optString("weather")] ?: row.optString("weather")
        // Blank parts are removed before joining, so missing fields leave no empty separators.
        val values = listOf(season, date, time, weather).filter(String::isNotBlank).joinToString(" · ")
        // Frames that are not ready get a notice before the values.
        return if (frame.status != "ready") "Текущий кадр пока недоступен. $values" else values
    }

    // Exactly one matching ZIP must be published; duplicates count as missing.
    fun descriptor(data: Catalogue, collection: JSONObject, format: String): JSONObject
    {
        // Matches collection id, zip format and rendition; singleOrNull turns zero or several
        // matches into the error.
        val item = data.downloads.filter {
            it.optString("collection") == collection.getString("id") && it.optString("format") == "zip" && it.optString("rendition") == format
        }.singleOrNull() ?: error("ZIP выбранного формата ещё не опубликован")
        // The URL must be exactly downloads/weather-<id>-<format>.zip, the version non-blank, and
        // the size at most 8,589,934,592 bytes (8 GiB).
        requireView(
            item.getString("url") == "downloads/weather-${collection.getString("id")}-$format.zip" &&
                item.optString("version").isNotBlank() &&
                "[a-f0-9]{64}".toRegex().matches(item.getString("sha256")) &&
                item.getLong("bytes") in 1..8_589_934_592,
            "Неверный ZIP"
        )
        return item
    }

    /**
     * Requires schema 3 with matching type, id, format and version, then 1 to 8,000 variants with
     * unique URLs.
     */
    fun packageManifest(manifest: JSONObject, collection: JSONObject, format: String, version: String): List<JSONObject>
    {
        requireView(
            manifest.optInt("schema") == 3 &&
                manifest.optString("document_type") == "weather-wallpaper-package" &&
                manifest.optString("type") == "weather" &&
                manifest.optString("id") == collection.getString("id") &&
                manifest.optString("format") == format &&
                manifest.optString("version") == version,
            "ZIP другой коллекции, формата или версии"
        )
        val variants = manifest.getJSONArray("variants").objects()
        requireView(
            variants.isNotEmpty() && variants.size <= 8_000 && variants.map { it.getString("url") }.distinct().size == variants.size,
            "Неверный состав ZIP"
        )
        for (variant in variants) {
            // Variant URLs are relative files/<name>.jpg paths and each variant needs state_id and
            // moon_phase.
            requireView(
                "files/[a-z0-9-]+\\.jpg".toRegex().matches(variant.getString("url")) && variant.has("state_id") && variant.has("moon_phase"),
                "Неверный путь ZIP"
            )
            // Validate the rest of the entry with a URL that passes the collection path check.
            file(
                JSONObject(variant.toString()).put("url", "collections/${collection.getString("id")}/files/validated-$format.jpg"),
                collection,
                format
            )
        }
        // Returns the manifest's variant objects unchanged.
        return variants
    }
}
