/*
 * Picks the weather source for a selection and implements the Open-Meteo one, which keeps one
 * forecast per city on disk. The city is stored as JSON in Selection.weatherCity, and city()
 * revalidates it on each use. refresh downloads a forecast, has the bundled script normalize it
 * and stores it under key(), then ensures the collection archive. resolve joins that file with the
 * package manifest through the script's schedule and caches frames in memory. repair deletes the
 * package file and its cached frame.
 */
package ru.melredor.imperialschool.views

import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The branches are checked in this order, so a selection active for both DailyWeather and
 * LocalWeather is served by DailyWeather. Only the Open-Meteo branch needs a cached catalogue, and
 * it fails without one.
 */
fun Repository.resolveWeather(c: JSONObject, s: Selection, now: Long = System.currentTimeMillis()): WeatherFrame =
    when {
        DailyWeather.active(s) -> DailyWeather.resolve(DailyWeather.cached(this, s), s, now)
        LocalWeather.active(s) -> LocalWeather.resolve(this, cachedCatalogue(s) ?: error("Нет каталога"), c, s, now)
        else -> Weather.resolve(weatherPair(c, s), c, s, now)
    }

internal object LocalWeather {

    /**
     * stamp records both files' modification times and the package hash, and from is the moment
     * the frame was computed.
     */
    private data class Cached(val stamp: String, val from: Long, val frame: WeatherFrame)

    @Volatile
    private var sharedScript: SharedWeatherScript? = null

    private val frames = ConcurrentHashMap<String, Cached>()

    /**
     * Double-checked: the fast path returns the shared instance, and the recheck inside
     * synchronized stops two threads from both loading the three assets, which are passed in this
     * fixed order.
     */
    private fun script(repo: Repository): SharedWeatherScript {
        sharedScript?.let { return it }
        return synchronized(this) {
            sharedScript ?: SharedWeatherScript(
                listOf("astronomy.js", "weather-policy.js", "open-meteo.js").map { name ->
                    repo.context.assets.open("local-weather/$name")
                        .bufferedReader(Charsets.UTF_8)
                        .use { it.readText() }
                }
            ).also { sharedScript = it }
        }
    }

    fun active(selection: Selection): Boolean =
        selection.source == "weather" && selection.weatherSource == "open-meteo"

    /**
     * Throws on blank or unparsable JSON, a missing field, a name over 200 characters,
     * out-of-range or non-finite coordinates, or a timezone that ZoneId.of rejects.
     */
    fun city(selection: Selection): JSONObject {
        requireView(selection.weatherCity.isNotBlank(), "Выберите город для Open-Meteo")
        val city = JSONObject(selection.weatherCity)
        requireView(city.getString("name").isNotBlank() && city.getString("name").length <= 200, "Выберите город")
        requireView(city.getDouble("latitude").isFinite() && city.getDouble("latitude") in -90.0..90.0 &&
                city.getDouble("longitude").isFinite() && city.getDouble("longitude") in -180.0..180.0, "Неверные координаты")
        ZoneId.of(city.getString("timezone"))
        return city
    }

    /**
     * Any failure yields the prompt text instead of an exception. A device location shows
     * three-decimal coordinates in ROOT locale, so 55.75583 becomes 55.756. Other cities join
     * name, admin1 unless it equals the name, and country, skipping blanks.
     */
    fun cityTitle(selection: Selection): String =
        try {
            val city = city(selection)
            if (city.optString("origin") == "device") {
                val coordinates = String.format(
                    Locale.ROOT,
                    "%.3f, %.3f",
                    city.getDouble("latitude"),
                    city.getDouble("longitude")
                )
                "Моё местоположение · $coordinates · ${city.getString("timezone")}"
            } else {
                listOf(
                    city.getString("name"),
                    city.optString("admin1").takeIf { it != city.getString("name") }.orEmpty(),
                    city.optString("country")
                ).filter(String::isNotBlank).joinToString(" · ")
            }
        } catch (e: Exception) {
            "Выберите город"
        }

    /**
     * Returns the 64-character hex SHA-256 of "latitude|longitude|timezone". The name is excluded,
     * so entries with identical coordinates and zone share one forecast file.
     */
    fun key(selection: Selection): String {
        val city = city(selection)
        return MessageDigest.getInstance("SHA-256")
            .digest("${city.getDouble("latitude")}|${city.getDouble("longitude")}|${city.getString("timezone")}".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Only HTTPS to the two Open-Meteo hosts, on the default port and without user info, is
     * allowed. Redirects are not followed, so a 3xx fails the 200 check. The body is read with a
     * 2,000,000-byte limit, and the connection is disconnected either way.
     */
    private fun get(url: String): JSONObject {
        val remote = URL(url)
        requireView(
            remote.protocol == "https" &&
                remote.host in listOf("api.open-meteo.com", "geocoding-api.open-meteo.com") &&
                remote.userInfo == null &&
                remote.port in listOf(-1, 443),
            "Неверный адрес Open-Meteo"
        )
        val connection = (remote.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            instanceFollowRedirects = false
            JsonBody.configure(this)
        }
        try {
            requireView(connection.responseCode == 200, "Open-Meteo недоступен (${connection.responseCode})")
            return JSONObject(
                String(
                    connection.inputStream.use { input ->
                        JsonBody.read(input, connection.getHeaderField("Content-Encoding"), url, 2_000_000L)
                    },
                    Charsets.UTF_8
                )
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Asks for up to 20 Russian-language matches and hands the raw response to the script's search
     * function, whose string result is parsed as a JSON array.
     */
    fun search(repo: Repository, query: String): List<JSONObject> {
        val text = query.trim()
        requireView(text.length in 2..120, "Введите от 2 до 120 символов")
        return script(repo).call(
            "search",
            get("https://geocoding-api.open-meteo.com/v1/search?name=${encode(text)}&count=20&language=ru&format=json")
        ).let(::JSONArray).objects()
    }

    /**
     * load defaults to get. Open-Meteo's timezone=auto answer supplies the zone, which ZoneId.of
     * must accept, and the result carries every field city() checks, marked with origin device.
     */
    fun coordinates(latitude: Double, longitude: Double, load: (String) -> JSONObject = ::get): JSONObject {
        requireView(
            latitude.isFinite() && latitude in -90.0..90.0 &&
                longitude.isFinite() && longitude in -180.0..180.0,
            "Не удалось определить координаты"
        )
        val timezone = load(
            "https://api.open-meteo.com/v1/forecast?latitude=$latitude&longitude=$longitude&timezone=auto&forecast_days=1"
        ).getString("timezone")
        ZoneId.of(timezone)
        return JSONObject()
            .put("name", "Моё местоположение")
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("timezone", timezone)
            .put("origin", "device")
    }

    fun deviceLocation(selection: Selection): Boolean =
        try {
            city(selection).optString("origin") == "device"
        } catch (e: Exception) {
            false
        }

    private fun providerFile(repo: Repository, selection: Selection): File =
        File(repo.root, "open-meteo/${key(selection)}.json")

    /**
     * Fetches when forced, when no readable file exists, when fetched_at lies in the future, or
     * when the forecast is at least an hour old. For a fetch at 10:00, a call at 10:59 reuses the
     * file and one at 11:00 fetches again. A missing fetched_at reads as 0, so a fetch always
     * runs.
     */
    fun refresh(repo: Repository, index: Catalogue, collection: JSONObject, selection: Selection, force: Boolean) {
        val city = city(selection)
        val providerFile = providerFile(repo, selection)
        val now = System.currentTimeMillis()
        val old = try {
            JSONObject(providerFile.readText())
        } catch (e: Exception) {
            null
        }
        val failure: Exception? = if (force || old == null || now < old.optLong("fetched_at") || now - old.optLong("fetched_at") >= 60 * 60_000) {
            try {
                val raw = get(
                    "https://api.open-meteo.com/v1/forecast?latitude=${city.getDouble("latitude")}&longitude=${city.getDouble("longitude")}&hourly=weather_code&timezone=UTC&timeformat=unixtime&forecast_hours=49&past_hours=1"
                )
                // The script turns the raw hourly weather codes (UTC, unixtime, one past hour plus
                // 49 ahead) into the stored JSON, which is written through Net.atomic.
                Net.atomic(
                    providerFile,
                    script(repo).call(
                        "normalize",
                        JSONObject().put("raw", raw).put("city", city).put("now", now)
                    ).toByteArray(Charsets.UTF_8)
                )
                null
            } catch (e: Exception) {
                e
            }
        } else null
        // A fetch failure is held back until the archive is ensured and the scope's message is
        // set, and only then rethrown. A success or a skipped fetch clears the message.
        val descriptor = Weather.descriptor(index, collection, Weather.format(collection, selection))
        Archive.ensure(repo, index, collection, selection.copy(weatherDelivery = "zip"), descriptor.getString("version"), force)
        repo.put("weather_message_${weatherScope(collection, selection)}", failure?.let { "Open-Meteo недоступен. Используется сохранённый прогноз." }.orEmpty())
        failure?.let { throw it }
    }

    /**
     * Deletes the package JSON named by the descriptor's hash and drops this scope's cached frame,
     * so resolve cannot reuse it.
     */
    fun repair(repo: Repository, index: Catalogue, collection: JSONObject, selection: Selection) {
        val descriptor = Weather.descriptor(index, collection, Weather.format(collection, selection))
        File(repo.root, "weather-packages/${descriptor.getString("sha256")}.json").delete()
        frames.remove(weatherScope(collection, selection))
    }

    fun resolve(repo: Repository, index: Catalogue, collection: JSONObject, selection: Selection, now: Long): WeatherFrame {
        val title = "Open-Meteo · ${cityTitle(selection)}"
        return try {
            val providerFile = providerFile(repo, selection)
            val descriptor = Weather.descriptor(index, collection, Weather.format(collection, selection))
            val packageFile = File(repo.root, "weather-packages/${descriptor.getString("sha256")}.json")
            val cacheKey = weatherScope(collection, selection)
            // File.lastModified returns 0 for a missing file. Rewriting either file or changing
            // the descriptor hash therefore changes the stamp and misses the cache.
            val stamp = "${providerFile.lastModified()}/${packageFile.lastModified()}/${descriptor.getString("sha256")}"
            // A hit also needs now within [from, next), where next is one hour after fetched_at. A
            // clock set backwards, or reaching the next refresh time, recomputes the frame.
            frames[cacheKey]?.takeIf { it.stamp == stamp && now >= it.from && now < it.frame.next }?.let { return it.frame }
            val provider = JSONObject(providerFile.readText())
            val next = provider.getLong("fetched_at") + 60 * 60_000
            if (provider.getLong("valid_until") <= now) return WeatherFrame("stale", null, title, 0, now, "")
            // A fetch time in the future is treated like an outdated forecast
            if (provider.getLong("fetched_at") > now) return WeatherFrame("stale", null, title, 0, now, "")
            if (!packageFile.isFile) return WeatherFrame("missing", null, title, 0, next, "Нужен ZIP выбранной коллекции. Скачайте его в приложении.")
            val packageIndex = JSONObject()
            Weather.packageManifest(JSONObject(packageFile.readText()), collection, Weather.format(collection, selection), descriptor.getString("version")).forEach {
                // Entries are keyed by state_id|moon_phase, and a repeated pair is an error. Each
                // copy points at the collection's local-<format>.jpg.
                val key = "${it.getString("state_id")}|${it.getString("moon_phase")}"
                requireView(!packageIndex.has(key), "Неоднозначное состояние ZIP")
                packageIndex.put(key, JSONObject(it.toString()).put("url", "collections/${collection.getString("id")}/files/local-${Weather.format(collection, selection)}.jpg"))
            }
            // Exactly one interval has to cover the current moment
            val resolved = script(repo)
                .call(
                    "schedule",
                    JSONObject().put("provider", provider).put("city", city(selection)).put("index", packageIndex).put("now", now)
                )
                .let(::JSONObject).getJSONArray("intervals")
                .objects()
                .singleOrNull { Weather.time(it.getString("valid_from")) <= now && now < Weather.time(it.getString("valid_until")) }
                ?: return WeatherFrame("not_ready", null, title, 0, next, "")
            // world_date is the local date in the city's zone, so at 22:30 UTC a city at UTC+3
            // already gets the next day.
            resolved.put(
                "world_date",
                Instant.ofEpochMilli(now).atZone(ZoneId.of(city(selection).getString("timezone"))).toLocalDate().toString()
            )
            WeatherFrame(
                resolved.getString("status"),
                resolved,
                title,
                Weather.time(resolved.getString("valid_until")),
                next,
                ""
            ).also {
                // Above 16 entries the whole map is emptied rather than trimmed.
                if (frames.size > 16) frames.clear()
                frames[cacheKey] = Cached(stamp, now, it)
            }
        } catch (e: FileNotFoundException) {
            WeatherFrame("missing", null, title, 0, now, "Прогноз ещё не загружен. Нажмите «Обновить сейчас» после применения настроек.")
        } catch (e: Exception) {
            WeatherFrame("error", null, title, 0, now, UiErrors.message(e))
        }
    }
}
