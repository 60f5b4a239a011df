package ru.melredor.imperialschool.views

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.WallpaperManager
import android.graphics.Bitmap
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SiteJobsTest {
    private val repo get() = Repository(Host.app)
    private val wallpapers get() = WallpaperManager.getInstance(Host.app)

    @Before
    fun online() = Host.server()

    // As the screen's Apply does it.
    private fun apply(selection: Selection) {
        repo.save(selection)
        Schedule.configure(Host.app)
        Schedule.now(Host.app, true, selection.target)
    }

    private fun status(target: String) = repo.text("status_$target")

    private fun waitSet(target: String, title: String) = Host.until(60) { status(target) == "Обои установлены: $title" }

    // Weather.details of a ready frame: season · date · time of day · weather.
    private fun waitWeather(target: String, title: String, year: String) {
        val details = "(Зима|Весна|Лето|Осень) · \\d{1,2} \\S+ $year · (Рассвет|День|Закат|Ночь) · \\S.*"
        Host.until(60) { Regex("Обои установлены: $title · $details").matches(status(target)) }
    }

    @Test
    fun dayAndOnlineFetchTheCatalogueAndImageThenSetTheWallpaper() {
        val home = wallpapers.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        apply(Selection("day"))
        waitSet("home", "Город в полдень")
        assertNotEquals(home, wallpapers.getWallpaperId(WallpaperManager.FLAG_SYSTEM))
        waitSet("lock", "Город в полдень")
        val lock = wallpapers.getWallpaperId(WallpaperManager.FLAG_LOCK)
        apply(Selection("online", "forest", "seasonal", "lock"))
        waitSet("lock", when (LocalDate.now().monthValue) { in 3..5 -> "Весенний"; in 6..8 -> "Летний"; in 9..11 -> "Осенний"; else -> "Зимний" } + " лес")
        assertNotEquals(lock, wallpapers.getWallpaperId(WallpaperManager.FLAG_LOCK))
    }

    @Test
    fun serverWeatherSetsTheCurrentFrameAndAZipPackageIsExtracted() {
        val year = LocalDate.now().year
        val home = wallpapers.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        apply(Selection("weather", "sky", "weather", "home", weatherSource = "real", weatherDelivery = "images"))
        waitWeather("home", "Погода с сервера", "$year")
        assertNotEquals(home, wallpapers.getWallpaperId(WallpaperManager.FLAG_SYSTEM))
        apply(Selection("weather", "sky", "weather", "lock", weatherSource = "game-world", weatherDelivery = "zip"))
        waitWeather("lock", "Северный край", "1[89]\\d\\d")
        // DownloadManager's part; the receiver, Archive.completed and PackageWorker do the rest.
        Host.until(60) { Host.deliverDownloads() > 0 }
        val packages = File(repo.root, "weather-packages")
        Host.until(120) { packages.list().orEmpty().isNotEmpty() }
        val manifest = JSONObject(packages.listFiles()!!.single().readText())
        assertEquals(StubServer.WEATHER_VERSION, manifest.getString("version"))
        assertTrue(File(repo.root, "weather-images").list()!!.size >= manifest.getJSONArray("variants").length())
    }

    @Test
    fun weatherOfTheDaySetsTheServersFrame() {
        apply(Selection("weather", DailyWeather.ID, "weather", "both", weatherSource = "game-world"))
        waitWeather("home", "Игровой мир · Небо", "1[89]\\d\\d")
        assertTrue(File(repo.root, "weather-daily/game-world.json").isFile)
    }

    @Test
    fun dynamicThemeWaitsForAValidatedNetworkThenSetsTheServersFrame() {
        Host.network(validated = false)
        apply(Selection("dynamic", "pulse", "dynamic", "home"))
        // The catalogue refresh needs a connection: queued, it waits while the network isn't validated.
        Host.until { status("home") == "Нет сохранённого каталога. Получаю данные…" }
        Thread.sleep(2_500)
        assertFalse(File(repo.root, "catalogue.json").exists())
        Host.network(validated = true)
        Host.until(60) { status("home").startsWith("Обои установлены: Пульс · ") }
        assertTrue(status("home"), "Игра идёт" in status("home"))
    }

    @Test
    fun newCollectionsAreNoticedAfterTheBaselineUnlessSwitchedOff() {
        val manager = Host.app.getSystemService(NotificationManager::class.java)
        val notices = shadowOf(manager)
        repo.save(Selection("day", target = "home"))
        Schedule.refresh(Host.app, true)
        Host.until(60) { status("home") == "Обои установлены: Город в полдень" }
        assertEquals("city|forest|pulse|sky", repo.text("known_phone_collections"))
        assertNull(notices.getNotification(1))
        // A later catalogue brings "city", which the known set lacks.
        repo.put("known_phone_collections", "forest|pulse|sky")
        Schedule.refresh(Host.app, true)
        Host.until(60) { notices.getNotification(1) != null }
        val notice = notices.getNotification(1)
        assertEquals("Город", notice.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, notice.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
        manager.cancelAll()
        repo.put("notify_collections_preference", "0")
        repo.put("known_phone_collections", "forest|pulse|sky")
        // AppRelease.check, next after the notice in RefreshWorker, marks the run's progress.
        repo.putNumber("app_checked", 0)
        Schedule.refresh(Host.app, true)
        Host.until(60) { repo.number("app_checked") > 0 }
        assertEquals("city|forest|pulse|sky", repo.text("known_phone_collections"))
        assertNull(notices.getNotification(1))
    }

    private fun alarms() = shadowOf(Host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .associateBy { shadowOf(it.operation).savedIntent.dataString!!.removePrefix("imperial://alarm/") }

    @Test
    fun alarmsFollowTheSourceAndAFrameAlarmPausesAScreenChangedOutsideTheApp() {
        // No forced run (Schedule.now) here: a late one would set the wallpaper again over the outside change.
        repo.save(Selection("weather", "sky", "weather", "home", weatherSource = "real", weatherDelivery = "images"))
        repo.save(Selection("day", target = "lock"))
        Schedule.configure(Host.app)
        waitSet("lock", "Город в полдень")
        Host.until(60) { status("home").startsWith("Обои установлены: Погода с сервера") }
        val hour = 3_600_000L
        // Weather: the next forecast edge (hourly intervals) and the earliest refresh_after (an hour
        // after the server started); other sources: the next local midnight and no refresh.
        val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        Host.until { alarms()["home/frame"]?.triggerAtMs?.let { it % hour == 0L && it - System.currentTimeMillis() in -hour..hour } == true &&
            alarms()["lock/frame"]?.triggerAtMs == midnight }
        assertEquals(setOf("home/frame", "home/refresh", "lock/frame"), alarms().keys)
        assertTrue(alarms().getValue("home/refresh").triggerAtMs - System.currentTimeMillis() in 1..hour)
        // A wallpaper set outside the app, then the frame alarm. Workers still running from the
        // setup may set the app's frame over it first; then the outside change is made again.
        // The alarm's intent is sent from this application: Robolectric may hand out a PendingIntent
        // a late worker of an earlier test made, which would deliver to that test's context.
        Host.until(60) {
            if (wallpapers.getWallpaperId(WallpaperManager.FLAG_SYSTEM).toLong() == repo.number("wallpaper_1")) {
                wallpapers.setBitmap(Bitmap.createBitmap(36, 78, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_SYSTEM)
                alarms()["home/frame"]?.let { Host.app.sendBroadcast(shadowOf(it.operation).savedIntent) }
            }
            status("home") == "Обои изменены вне приложения. Автосмена этого экрана приостановлена."
        }
        assertTrue(repo.settings("home").paused)
        Host.until { alarms().keys == setOf("lock/frame") }
    }
}
