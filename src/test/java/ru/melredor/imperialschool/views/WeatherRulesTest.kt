/*
 * Fixes the timing rules of the weather and dynamic sources, and the transport helpers beneath
 * them. Weather.resolve and DailyWeather.resolve turn server documents into a WeatherFrame with a
 * status, a row and the next and refresh times. Dynamic.state validates a theme state, and
 * Dynamic.refresh fetches one, retrying once. JsonBody.read undoes transfer and file compression
 * under a size limit, and UiErrors turns exception chains and download reasons into Russian
 * messages. Every time is an offset from the fixed instant t, so each expected value is t plus or
 * minus minutes or hours.
 */
package ru.melredor.imperialschool.views

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.time.Instant
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherRulesTest {
    private val minute = 60_000L
    private val hour = 3_600_000L
    /**
     * t is 10:30 UTC.
     */
    private val t = Instant.parse("2026-01-10T10:30:00Z").toEpochMilli()
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    /**
     * Null values become JSONObject.NULL, so the key is present with an explicit null instead of
     * being left out.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
    /**
     * Copies through the string form, so edits never reach the shared fixture.
     */
    private fun copy(o: JSONObject, edit: JSONObject.() -> Unit) = JSONObject(o.toString()).apply(edit)

    /**
     * The collection's phone format is 360×780, portrait, and the defaults of file() match it.
     */
    private val sky = json("id" to "sky", "formats" to json("phone" to json("width" to 360, "height" to 780)))
    private val real = Selection("weather", "sky", "weather", weatherSource = "real", weatherDelivery = "images")
    private fun file(width: Int = 360, height: Int = 780) = json("format" to "jpeg", "rendition" to "phone", "width" to width,
        "height" to height, "url" to "collections/sky/files/a-phone.jpg", "sha256" to "a".repeat(64), "bytes" to 10)
    /**
     * These are the fields both documents share; tests change location_revision, timezone or
     * status on one side to break the match.
     */
    private fun head() = json("schema" to 1, "collection_id" to "sky", "source_id" to "real", "location_revision" to "r1",
        "timezone" to "Europe/Moscow", "status" to "ready", "type" to "weather")
    private fun interval(from: Long, until: Long, status: String = "ready") = json("valid_from" to iso(from),
        "valid_until" to iso(until), "status" to status, "state_id" to "s", "moon_phase" to "none", "file" to file())

    @Test
    fun weatherResolveKeepsToTheForecastWindowAndItsIntervals() {
        val title = "Погода с сервера"
        val current = head().put("refresh_after", iso(t + 2 * hour))
        // from is t−90 min. The intervals therefore run over [t−90, t−30), [t−30, t+30) and [t+30,
        // t+90) min, the last one not ready, inside a window that ends at t+3 h.
        val from = t - 90 * minute
        val forecast = head().put("document_type", "weather-forecast").put("format", "phone").put("contract_version", "1.7")
            .put("package_version", JSONObject.NULL).put("generated_at", iso(from)).put("valid_until", iso(t + 3 * hour))
            .put("refresh_after", iso(t + 90 * minute)).put("intervals", JSONArray(listOf(interval(from, from + hour),
                interval(from + hour, from + 2 * hour), interval(from + 2 * hour, from + 3 * hour, "not_ready"))))
        fun resolve(now: Long = t, c: JSONObject = current, f: JSONObject = forecast) =
            Weather.resolve(json("current" to c, "forecast" to f), sky, real, now)
        // With no document at all, the frame is missing and a refresh is due at once.
        assertEquals(WeatherFrame("missing", refresh = t), Weather.resolve(null, sky, real, t))
        // Ready in 10:00-11:00: next at its end, refresh at the earlier refresh_after.
        resolve().let {
            // t falls in the second interval. So next is its end at t+30 min, and refresh is the
            // earlier of t+2 h from current and t+90 min from the forecast.
            assertEquals(listOf("ready", iso(from + hour), t + 30 * minute, t + 90 * minute, title),
                listOf(it.status, it.row!!.getString("valid_from"), it.next, it.refresh, it.title))
        }
        // Another place or timezone: stale, asked again at once.
        assertEquals(WeatherFrame("stale", title = title, refresh = t), resolve(c = copy(current) { put("location_revision", "r2") }))
        assertEquals("stale", resolve(f = copy(forecast) { put("timezone", "UTC") }).status)
        // An unavailable forecast is not stale for its timezone; it follows refresh_after.
        val unavailable = copy(forecast) { put("timezone", "UTC").put("status", "unavailable") }
        // refresh follows the forecast's refresh_after, which is t+90 min.
        assertEquals(WeatherFrame("unavailable", title = title, refresh = t + 90 * minute), resolve(f = unavailable))
        assertEquals("unavailable", resolve(c = copy(current) { put("status", "unavailable") }).status)
        // An unknown status such as "broken" is treated as not ready.
        assertEquals("not_ready", resolve(c = copy(current) { put("status", "broken") }).status)
        // Outside [generated_at, valid_until): stale, but the request waits for refresh_after.
        for (now in listOf(from - 1, t + 3 * hour)) assertEquals(WeatherFrame("stale", title = title, refresh = t + 2 * hour),
            resolve(now, f = copy(forecast) { remove("refresh_after") }))
        // A not-ready interval, a gap, an overlap: not ready, each with its next edge.
        resolve(t + hour).let { assertEquals(listOf("not_ready", t + 90 * minute), listOf(it.status, it.next)) }
        // At t+2 h no interval covers the moment, although the window runs until t+3 h. So there
        // is no row, and next is the end of the window.
        resolve(t + 2 * hour).let { assertEquals(listOf("not_ready", null, t + 3 * hour), listOf(it.status, it.row, it.next)) }
        // The added [t−5, t+5) min interval overlaps the ready one that covers t. No row is
        // chosen, and next is the end of the overlap at t+5 min.
        val overlap = copy(forecast) { getJSONArray("intervals").put(interval(t - 5 * minute, t + 5 * minute)) }
        resolve(f = overlap).let { assertEquals(listOf("not_ready", null, t + 5 * minute), listOf(it.status, it.row, it.next)) }
    }

    @Test
    fun dailyWeatherResolvesOnlyAReadyPortraitFrameInsideItsWindow() {
        // A ready daily document valid from t−1 h to t+2 h, with its own formats and a portrait
        // phone file.
        val ready = head().put("document_type", "weather-of-day").put("selection_date", "2026-01-10")
            .put("title", "Небо").put("valid_from", iso(t - hour)).put("valid_until", iso(t + 2 * hour))
            .put("refresh_after", iso(t + hour)).put("formats", sky.getJSONObject("formats")).put("files", json("phone" to file()))
        // checked_at is t−10 min.
        fun resolve(current: JSONObject, now: Long = t) = DailyWeather.resolve(json("current" to current, "checked_at" to t - 10 * minute), real, now)
        // With no document the frame is missing, refresh is now, and the message says the weather
        // of the day is being fetched.
        assertEquals(WeatherFrame("missing", null, "Погода с сервера", 0, t, "Получаю погоду дня…"), DailyWeather.resolve(null, real, t))
        // The document title is appended after " · ", and next is valid_until at t+2 h. refresh is
        // t−9 min, one minute after checked_at rather than refresh_after.
        resolve(ready).let { assertEquals(listOf("ready", "Погода с сервера · Небо", t + 2 * hour, t - 9 * minute), listOf(it.status, it.title, it.next, it.refresh)) }
        // Not-ready and disabled documents without files keep their status, get a matching message
        // and are checked again a minute later.
        for ((status, message) in listOf("not_ready" to "На сервере нет готового", "disabled" to "Источник погоды дня отключён"))
            resolve(copy(ready) { put("status", status).put("files", JSONObject()) }).let {
                assertEquals(listOf(status, true, t + minute), listOf(it.status, it.message.startsWith(message), it.next))
            }
        // Just before valid_from, and exactly at valid_until, the frame is stale.
        for (now in listOf(t - hour - 1, t + 2 * hour)) assertTrue(resolve(ready, now).message.startsWith("Погода дня устарела"))
        // The frame ends at the earlier of valid_until and forecast_valid_until.
        val short = copy(ready) { put("forecast_valid_until", iso(t + hour)) }
        resolve(short).let { assertEquals(listOf(t + hour, iso(t + hour)), listOf(it.next, it.row!!.getString("valid_until"))) }
        assertEquals("stale", resolve(short, t + hour).status)
        // A 780×360 format and file are refused as not ready.
        val landscape = copy(ready) { put("formats", json("phone" to json("width" to 780, "height" to 360))).put("files", json("phone" to file(780, 360))) }
        assertEquals("not_ready", resolve(landscape).status)
    }

    /**
     * The phone format is 36×78, the same size as the JPEG encoded below, so the byte count and
     * digest the checks compare are those of a real image.
     */
    private val pulse = json("id" to "pulse", "type" to "dynamic", "title" to "Пульс", "current_url" to "dynamic/pulse/current.json",
        "formats" to json("phone" to json("width" to 36, "height" to 78)))
    private val dynamic = Selection("dynamic", "pulse", "dynamic")
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(36, 78, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    private val sha = MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) }
    private val device = "dynamic/pulse/devices/phone/current"
    private val image = json("url" to "$device.jpg", "format" to "jpg", "width" to 36, "height" to 78, "bytes" to jpeg.size, "sha256" to sha)
    /**
     * A consistent state: inputs.at equals at, the recipe size equals the format, the image url
     * sits under the device path, and life_slot is the integer 5.
     */
    private val state = json("schema" to 1, "type" to "dynamic-state", "schema_version" to "0.2", "theme_id" to "pulse",
        "device" to "phone", "id" to "b".repeat(64), "at" to iso(t - minute), "valid_until" to iso(t + hour), "image" to image,
        "inputs" to json("schema_version" to "0.2", "device" to "phone", "at" to iso(t - minute),
            "active" to JSONArray(listOf("season.winter", "game.playing")), "derived" to json("life_slot" to 5)),
        "recipe" to json("schema_version" to "0.2", "device" to "phone", "theme_id" to "pulse", "width" to 36, "height" to 78, "layers" to JSONArray()),
        "life" to json("timezone" to "Europe/Moscow", "reason" to "stable_base"))

    @Test
    fun dynamicStateRejectsAnotherThemeVersionTimeImageOrLife() {
        // A valid state comes back equal to the input.
        assertEquals(state, Dynamic.state(state, pulse, dynamic))
        // Each edit must raise IllegalArgumentException with a message that contains the given
        // word.
        fun rejects(word: String, edit: JSONObject.() -> Unit) = assertTrue(word,
            word in assertThrows(IllegalArgumentException::class.java) { Dynamic.state(copy(state, edit), pulse, dynamic) }.message!!)
        rejects("другой") { put("theme_id", "other") }
        rejects("Неподдерживаемое") { put("schema_version", "0.3") }
        rejects("время") { getJSONObject("inputs").put("at", iso(t)) }
        rejects("JPEG") { getJSONObject("image").put("url", "dynamic/pulse/current.jpg") }
        rejects("описание") { getJSONObject("recipe").put("width", 37) }
        // A slot of 24, a fraction and a string are all refused, while 5 passes above.
        for (slot in listOf(24, 1.5, "5")) rejects("час") { getJSONObject("inputs").getJSONObject("derived").put("life_slot", slot) }
        rejects("причина") { getJSONObject("life").put("reason", "whim") }
    }

    @Test
    fun dynamicRefreshRetriesOnceWhenThePublicationChangesUnderIt() {
        val repo = Repository(Host.app)
        // A ready phone pointer that names the state file and the image descriptor. The changing
        // copy differs only in sha256, so it disagrees with the bytes that fetch writes.
        val pointer = json("schema" to 1, "type" to "dynamic", "collection_id" to "pulse", "format_status" to json("phone" to json("status" to "ready")),
            "states" to json("phone" to "$device.json"), "files" to json("phone" to image))
        val changing = copy(pointer) { getJSONObject("files").getJSONObject("phone").put("sha256", "c".repeat(64)) }
        // The pointer loader takes these in turn: changing on the first read, then pointer.
        val pointers = mutableListOf(changing, pointer)
        var fetched = 0
        val scope = "pulse/phone"
        // The json lambda answers the theme's current.json with the next pointer and any other
        // path with the state. fetch counts downloads and writes the real JPEG.
        fun refresh(next: () -> JSONObject) = Dynamic.refresh(repo, pulse, dynamic, true, t,
            json = { if (it == "dynamic/pulse/current.json") next() else state },
            fetch = { _, path -> fetched++; path.parentFile!!.mkdirs(); path.writeBytes(jpeg) })
        // The second attempt sees a settled publication and stores the frame.
        assertTrue(refresh { pointers.removeAt(0) })
        // Both pointers were consumed, and the image was downloaded once.
        assertEquals(listOf(0, 1), listOf(pointers.size, fetched))
        assertEquals(state.getString("id"), Dynamic.cached(repo, pulse, dynamic)!!.getString("id"))
        // The next check is the state's valid_until, t+1 h.
        assertEquals(t + hour, repo.number("dynamic_next_$scope"))
        // Changing twice: the error is kept and the next check is in five minutes.
        assertThrows(PublishedAssetChanged::class.java) { refresh { changing } }
        assertEquals("Сервер обновляет динамический кадр", repo.text("dynamic_message_$scope"))
        assertEquals(t + 5 * minute, repo.number("dynamic_next_$scope"))
    }

    // A Brotli stream of one uncompressed meta-block and an empty last one (RFC 7932 section 9.2).
    private fun brotli(raw: ByteArray): ByteArray {
        // The length minus one goes in 16 bits starting at bit 4, and bit 20 marks the block as
        // uncompressed, so raw must hold 1 to 65 536 bytes. For the 12-byte body: 11 shl 4 = 176,
        // plus 1 048 576, which gives the bytes 0xB0, 0x00, 0x10. The trailing 3 is the empty last
        // block.
        val header = (raw.size - 1 shl 4) or (1 shl 20)
        return byteArrayOf(header.toByte(), (header shr 8).toByte(), (header shr 16).toByte()) + raw + byteArrayOf(3)
    }

    @Test
    fun jsonBodyUndoesGzipAndBrotliAndReportsWhatItCannotRead() {
        val body = """{"schema":1}""".toByteArray()
        fun gzip(raw: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(raw) } }.toByteArray()
        // Every read uses a limit of 1000 bytes, and the path of the URL decides the .br handling.
        fun read(bytes: ByteArray, encoding: String?, path: String = "a.json") =
            JsonBody.read(ByteArrayInputStream(bytes), encoding, "https://games.example/$path", 1000)
        assertArrayEquals(body, read(gzip(body), "gzip"))
        // A .json.br file is Brotli whatever the header says; a transfer gzip comes off first.
        assertArrayEquals(body, read(brotli(body), null, "a.json.br"))
        assertArrayEquals(body, read(gzip(brotli(body)), "gzip", "a.json.br"))
        // An unsupported encoding, and plain bytes labelled gzip, each raise JsonTransferException
        // with its own message.
        assertTrue(assertThrows(JsonTransferException::class.java) { read(gzip(body), "deflate") }.message!!.startsWith("Сервер использует неподдерживаемое"))
        assertTrue(assertThrows(JsonTransferException::class.java) { read(body, "gzip") }.message!!.startsWith("Не удалось распаковать"))
        // The limit holds for the decoded body too.
        assertThrows(IllegalArgumentException::class.java) { read(gzip(ByteArray(1001)), "gzip") }
    }

    /**
     * In the first case the timeout under a JSON error wins, and in the second the connect failure
     * under a timeout wins. IllegalArgumentException text passes through, while other unmatched
     * types get a generic message.
     */
    @Test
    fun uiErrorsNameTheStrongestCauseInRussian() {
        // The first matching kind anywhere in the chain wins, not the outermost exception.
        val cases = mapOf(
            IOException(JSONException("x").apply { initCause(SocketTimeoutException()) }) to "Сервер не ответил",
            IOException(SocketTimeoutException().apply { initCause(ConnectException()) }) to "Нет соединения",
            IOException("write", IOException("ENOSPC (No space left on device)")) to "Недостаточно свободного места.",
            IllegalStateException(JsonTransferException("Сжатие не то")) to "Сжатие не то",
            JSONException("Value x") to "Не удалось прочитать данные.",
            InterruptedException() to "Операция остановлена.",
            IllegalArgumentException("Нет каталога") to "Нет каталога",
            IllegalStateException("boom") to "Не удалось выполнить действие.",
        )
        // Matching by prefix lets a message carry extra detail after the expected text.
        cases.forEach { (error, message) -> assertTrue(message, UiErrors.message(error).startsWith(message)) }
        // Reason 1006 maps to a storage message, an HTTP status such as 404 is quoted, and any
        // other code appears in brackets.
        for ((reason, message) in mapOf(1006 to "Недостаточно свободного места для ZIP", 404 to "Сервер вернул HTTP 404.", 7 to "Загрузка прервана (код 7)."))
            assertTrue(message, UiErrors.download(reason).startsWith(message))
    }
}
