/*
 * Covers local weather from four sides. From the screen it checks the collection picker, the
 * Open-Meteo provider, the location permission, city search and Apply. It tests the bundled
 * JavaScript that builds an hourly schedule, resolve's readiness rules, and the validation of
 * cities and coordinates. The schedule tests load three asset scripts into SharedWeatherScript and
 * call its functions by name with JSON: normalize turns raw hourly codes into the provider form,
 * schedule turns that into intervals labelled by season, time of day, weather and moon phase, and
 * search filters geocoding results. resolve needs, in order, a refreshed forecast, a stored
 * package manifest named by the descriptor's sha256, and a variant for the current state.
 */
package ru.melredor.imperialschool.views

import android.Manifest
import android.app.WallpaperManager
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import java.io.File
import java.net.URL
import java.time.DateTimeException
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocalWeatherTest {
    @Test
    fun localWeatherFromTheScreenSetsTheWallpaper() {
        Host.server()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = screen.window.decorView
        Host.until(60) { !screen.busy }
        Host.pick(root, "Погода")
        Host.until { screen.draft.source == "weather" }
        Host.click(root, "Коллекция:")
        // The collection dialog loads after the source switch, so the test waits until it is
        // showing and the screen is idle.
        Host.until(60) { ShadowDialog.getLatestDialog()?.isShowing == true && !screen.busy }
        val list = Host.views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ListView>().first()
        // The row view is built straight from the adapter so its image can be inspected and
        // clicked.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Collection).id == "sky" }
            .let { list.adapter.getView(it, null, list) }
        val art = Host.views(row).filterIsInstance<ImageView>().first()
        // The weather collection shows its 120x260 preview sample from the assets.
        Host.until { (art.drawable as BitmapDrawable).bitmap.let { it.width == 120 && it.height == 260 } }
        row.performClick()
        Host.until { screen.draft.collection == "sky" }
        Host.pick(root, "Open-Meteo · погода в городе")
        Host.until { LocalWeather.active(screen.draft) }
        assertTrue(Host.texts(root).contains("Город: Выберите город"))

        // My location: asks for the permission first, then takes the device's last fix.
        Host.click(root, "Моё местоположение")
        // The first click only asks for coarse location; no fix is read yet.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])
        // A denial brings up the hint to allow access or pick a city by hand.
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        Host.until { "Разрешите доступ к местоположению или выберите город вручную." in Host.texts(root) }
        // Fine permission and a current GPS fix are in place before the granted result arrives, so
        // that result can use the fix.
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(Host.app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.7558; longitude = 37.6173; accuracy = 30f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The coordinates are shown to three decimals: 55.7558 becomes 55.756 and 37.6173 becomes
        // 37.617.
        Host.until { "Город: Моё местоположение · 55.756, 37.617 · Europe/Moscow" in Host.texts(root) }

        // City search and pick.
        Host.views(root).filterIsInstance<EditText>().first().setText("Моск")
        Host.click(root, "Найти город")
        Host.until { !screen.busy && "Найдено: 1" in Host.texts(root) }
        Host.click(root, "Москва")
        assertTrue(Host.texts(root), "Город: Москва · Россия" in Host.texts(root))

        Host.click(root, "Применить")
        // Apply requests the package ZIP; the test keeps delivering until a request has gone
        // through.
        Host.until(60) { Host.deliverDownloads() > 0 }
        val repo = Repository(Host.app)
        Host.until(90) { repo.text("status_home").startsWith("Обои установлены") }
        val settings = repo.settings("home")
        val catalogue = repo.cachedCatalogue(settings)!!
        // The frame is resolved again now and a second ago, in case the hour changed meanwhile.
        val shown = listOf(0, 1_000).map {
            LocalWeather.resolve(repo, catalogue, repo.weatherCollection(catalogue, settings), settings, System.currentTimeMillis() - it)
        }
        assertTrue(shown.all { it.status == "ready" })
        // The status must match the details of one of the two resolved frames.
        assertTrue(repo.text("status_home"), repo.text("status_home") in shown.map { "Обои установлены: Open-Meteo · Москва · Россия · ${Weather.details(it)}" })
        // A positive system wallpaper id shows a wallpaper was actually set.
        assertTrue(WallpaperManager.getInstance(Host.app).getWallpaperId(WallpaperManager.FLAG_SYSTEM) > 0)
    }

    /**
     * The six fields a usable city carries; the search test compares results with this object's
     * string form.
     */
    private val moscow = JSONObject().put("name", "Москва").put("latitude", 55.75222).put("longitude", 37.61556)
        .put("timezone", "Europe/Moscow").put("admin1", "Москва").put("country", "Россия")

    /**
     * Each call reads the three asset scripts afresh and loads them in this order.
     */
    private fun script() = SharedWeatherScript(listOf("astronomy.js", "weather-policy.js", "open-meteo.js")
        .map { name -> Host.app.assets.open("local-weather/$name").bufferedReader().use { it.readText() } })

    /**
     * Raw hourly data with times in seconds: start, start plus step, and so on, one per code; for
     * example start 1000, step 3600 and two codes give times 1000 and 4600.
     */
    private fun raw(start: Long, codes: List<Int>, step: Long = 3600) = JSONObject().put("hourly", JSONObject()
        .put("time", JSONArray(codes.indices.map { start + it * step })).put("weather_code", JSONArray(codes)))

    /**
     * index maps state keys to files, and an empty index makes every hour not_ready; now is fixed
     * at 0.
     */
    private fun schedule(provider: String, city: JSONObject, index: JSONObject = JSONObject()) =
        JSONObject(script().call("schedule", JSONObject().put("provider", JSONObject(provider)).put("city", city)
            .put("index", index).put("now", 0))).getJSONArray("intervals").objects()

    @Test
    fun scheduleGivesTimeOfDaySeasonWeatherAndOneReadyIntervalPerHour() {
        // 2025-06-21 08:00 UTC, 50 hours; 09:00-10:00 UTC is 12:00-13:00 in Moscow.
        val june = script().call("normalize", JSONObject().put("raw", raw(1750492800, List(50) { if (it == 2) 96 else 65 }))
            .put("city", moscow).put("now", 1L))
        // The key joins state_id and moon_phase with a bar, matching the midday interval's
        // summer-day-heavy-rain with moon none.
        val index = JSONObject().put("summer-day-heavy-rain|none", JSONObject().put("url", "x"))
        val intervals = schedule(june, moscow, index)
        // One interval per hour, 50 in all, each starting where the previous one ends.
        assertEquals(50, intervals.size)
        assertEquals("2025-06-21T08:00:00.000Z", intervals[0].getString("valid_from"))
        intervals.zipWithNext().forEach { (a, b) -> assertEquals(a.getString("valid_until"), b.getString("valid_from")) }
        val noon = intervals[1]
        // Code 65 gives heavy-rain, and the hour finds its file because the index has that key.
        assertEquals(listOf("summer", "day", "heavy-rain", "none", "summer-day-heavy-rain", "ready"),
            listOf("season", "time_of_day", "weather", "moon_phase", "state_id", "status").map(noon::getString))
        assertEquals("x", noon.getJSONObject("file").getString("url"))
        // No package entry for this state: the hour is not ready and has no file.
        assertEquals("thunderstorm-hail", intervals[2].getString("weather"))
        assertEquals("not_ready", intervals[2].getString("status"))
        assertFalse(intervals[2].has("file"))
        // The southern hemisphere has winter in June.
        assertEquals("winter", schedule(june, JSONObject(moscow.toString()).put("latitude", -33.87)
            .put("timezone", "Australia/Sydney"))[1].getString("season"))
        // 2025-12-15 02:00 in Moscow: night, with the moon five days before the new moon.
        val night = schedule(script().call("normalize", JSONObject().put("raw", raw(1765753200, listOf(0)))
            .put("city", moscow).put("now", 1L)), moscow).single()
        assertEquals(listOf("winter", "night", "clear", "waning_crescent"),
            listOf("season", "time_of_day", "weather", "moon_phase").map(night::getString))
        // A gap between hours or an unknown WMO code rejects the forecast.
        listOf(raw(1750492800, listOf(0, 4)), raw(1750492800, listOf(0, 0), 7200)).forEach { bad ->
            assertThrows(Exception::class.java) { script().call("normalize", JSONObject().put("raw", bad).put("city", moscow).put("now", 1L)) }
        }
    }

    @Test
    fun resolveNeedsTheForecastThenTheZipThenAnEntryForTheCurrentState() {
        Host.server()
        val repo = Repository(Host.app)
        val catalogue = repo.catalogue(Selection("online"))
        val selection = Selection("weather", "sky", "weather", weatherSource = "open-meteo", weatherCity = moscow.toString())
        val sky = repo.weatherCollection(catalogue, selection)
        fun frame() = LocalWeather.resolve(repo, catalogue, sky, selection, System.currentTimeMillis())
        // Before refresh there is no forecast; after it the status is missing until a package
        // manifest is stored.
        assertTrue(frame().message.startsWith("Прогноз ещё не загружен"))
        LocalWeather.refresh(repo, catalogue, sky, selection, false)
        assertEquals("missing", frame().status)
        assertTrue(frame().message.startsWith("Нужен ZIP выбранной коллекции"))
        // The phone-format descriptor's sha256 names the file where the package manifest is kept.
        val descriptor = Weather.descriptor(catalogue, sky, "phone")
        val manifest = ZipInputStream(URL("https://games.example/assets/arcade/views/downloads/weather-sky-phone.zip").openStream()).use { zip ->
            generateSequence { zip.nextEntry }.first { it.name == "manifest.json" }
            JSONObject(zip.readBytes().decodeToString())
        }
        val stored = File(repo.root, "weather-packages/${descriptor.getString("sha256")}.json")
        // The served manifest is stored directly, skipping the download.
        Net.atomic(stored, manifest.toString().toByteArray())
        val ready = frame()
        assertEquals("ready", ready.status)
        // Without the entry for the current state the frame is not ready.
        val variants = manifest.getJSONArray("variants").objects().filterNot {
            it.getString("state_id") == ready.row!!.getString("state_id") && it.getString("moon_phase") == ready.row!!.getString("moon_phase")
        }
        assertEquals(571, variants.size)
        Net.atomic(stored, manifest.put("variants", JSONArray(variants)).toString().toByteArray())
        val missing = frame()
        assertEquals("not_ready", missing.status)
        // A not_ready frame still has a row, with no file, and its details open with the message
        // that the current frame is not yet available.
        assertFalse(missing.row!!.has("file"))
        assertTrue(Weather.details(missing).startsWith("Текущий кадр пока недоступен."))
    }

    @Test
    fun cityRejectsWhatCannotBeUsed() {
        // Builds an Open-Meteo selection from a copy of moscow changed by edit.
        fun city(edit: JSONObject.() -> Unit) = Selection("weather", weatherSource = "open-meteo",
            weatherCity = JSONObject(moscow.toString()).apply(edit).toString())
        listOf(
            Selection(weatherSource = "open-meteo") to "Выберите город для Open-Meteo",
            city { put("name", " ") } to "Выберите город",
            city { put("latitude", 91) } to "Неверные координаты",
            city { put("longitude", Double.NaN.toString()) } to "Неверные координаты",
        ).forEach { (selection, text) ->
            assertEquals(text, assertThrows(IllegalArgumentException::class.java) { LocalWeather.city(selection) }.message)
            // cityTitle falls back to the prompt for each unusable city instead of throwing.
            assertEquals("Выберите город", LocalWeather.cityTitle(selection))
        }
        // An unknown time zone throws DateTimeException rather than IllegalArgumentException.
        assertThrows(DateTimeException::class.java) { LocalWeather.city(city { put("timezone", "Mars/Olympus") }) }
        assertEquals("Для Open-Meteo нужен ZIP коллекции", assertThrows(IllegalArgumentException::class.java) {
            // Saving Open-Meteo with separate-image delivery is refused with the message that a
            // collection ZIP is required.
            Repository(Host.app).save(city { }.copy(collection = "sky", mode = "weather", weatherDelivery = "images"))
        }.message)
        // Out-of-range coordinates are refused before any request; an unknown zone from the service too.
        assertThrows(IllegalArgumentException::class.java) { LocalWeather.coordinates(55.0, 181.0) { error("no request") } }
        assertThrows(DateTimeException::class.java) { LocalWeather.coordinates(55.0, 37.0) { JSONObject().put("timezone", "Nowhere/Zone") } }
    }

    @Test
    fun searchKeepsOnlyUsableCitiesWithTheirSixFields() {
        Host.server()
        val repo = Repository(Host.app)
        // A padded lowercase query finds exactly one city, and its string equals moscow's, so only
        // these six fields are kept.
        val found = LocalWeather.search(repo, "  моск ").single()
        assertEquals(moscow.toString(), found.toString())
        assertTrue(LocalWeather.search(repo, "Атлантида").isEmpty())
        // A query of one letter after trimming is rejected.
        assertThrows(IllegalArgumentException::class.java) { LocalWeather.search(repo, " м ") }
        // 22 copies with three broken (a path-like zone, latitude 95, an empty name), so 19
        // survive.
        val results = JSONArray(List(22) { JSONObject(moscow.toString()).put("id", it) })
            .put(0, JSONObject(moscow.toString()).put("timezone", "../etc"))
            .put(1, JSONObject(moscow.toString()).put("latitude", 95))
            .put(2, JSONObject(moscow.toString()).put("name", ""))
        assertEquals(19, JSONArray(script().call("search", JSONObject().put("results", results))).length())
    }
}
