/*
 * Drives MainActivity's controls under Robolectric. Spinners and the collection dialog edit a
 * draft Selection; buttons apply, refresh, pause, resume or stop managing a screen, or import a
 * ZIP; and other controls set the network policy, the notification switches and the exact-alarm
 * prompt. The private helpers wrap Host: pick selects a spinner row and waits until the screen is
 * idle and the test's condition holds, while choose opens the collection dialog, clicks one row
 * and returns the titles it listed. Results are checked in Repository values, the wallpaper
 * manager, scheduled alarms and the screen's text.
 */
package ru.melredor.imperialschool.views

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.widget.CheckBox
import android.widget.ListView
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    /**
     * A getter, so each use creates a new Repository over the current application.
     */
    private val repo get() = Repository(Host.app)

    /**
     * Opens the screen and waits until its startup work is done.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { s -> Host.until { !s.busy } }

    private fun shown(s: MainActivity) = Host.texts(s.window.decorView)

    /** Picks the spinner row with this label and waits for its effect. */
    private fun pick(s: MainActivity, label: String, done: () -> Boolean) {
        Host.pick(s.window.decorView, label)
        Host.until { !s.busy && done() }
    }

    /** Opens the collection dialog, clicks the row with this id and returns the listed titles. */
    private fun choose(s: MainActivity, id: String): List<String> {
        val before = ShadowDialog.getLatestDialog()
        Host.click(s.window.decorView, "Коллекция:")
        // The test compares against the dialog from before the click, so an older dialog is not
        // taken for the new one.
        Host.until(60) { !s.busy && ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        val list = Host.views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ListView>().first()
        val adapter = list.adapter as MainActivityCollectionAdapter
        val items = (0 until adapter.count).map(adapter::getItem)
        // The row view is built from the adapter and clicked directly, which sets
        // draft.collection.
        adapter.getView(items.indexOfFirst { it.id == id }, null, list).performClick()
        Host.until { s.draft.collection == id }
        return items.map { it.title }
    }

    @Test
    fun switchingTheEditedScreenShowsThatScreensSavedSelection() {
        Host.server()
        // The two screens get different saved selections, plus a stored message for the sky
        // weather feed.
        repo.save(Selection("weather", "sky", "weather", "lock", weatherSource = "real"))
        repo.save(Selection("online", "city", "monthly", "home"))
        repo.put("weather_message_sky/real/phone", "Обновление отложено: нет сети")
        val s = open()
        // The home screen's selection is shown at first; switching to lock shows sky's.
        assertTrue(shown(s), "Сохранено: Коллекции сайта · Город · По месяцам" in shown(s))
        assertTrue(shown(s), "Обновление отложено: нет сети" in shown(s))
        pick(s, "Экран блокировки") { repo.editingTarget() == "lock" }
        assertEquals("sky", s.draft.collection)
        assertTrue(shown(s), "Сохранено: Погода · Небо · По погоде" in shown(s))
        pick(s, "Оба экрана") { repo.editingTarget() == "both" }
        // With both screens picked, the draft takes the home selection with target both; revision
        // is blanked before comparing.
        assertEquals(Selection("online", "city", "monthly", "both"), s.draft.copy(revision = ""))
    }

    @Test
    fun choosesSourceCollectionModeAndWeatherAndDynamicOptions() {
        Host.server()
        val s = open()
        pick(s, "Коллекции сайта") { s.draft.source == "online" }
        // The titles come in list order, and choosing city sets the mode to monthly.
        assertEquals(listOf("Лес", "Город"), choose(s, "city"))
        assertEquals("monthly", s.draft.mode)
        pick(s, "Каждый день новые") { s.draft.mode == "daily" }
        pick(s, "Погода") { s.draft.source == "weather" }
        assertEquals(listOf("Погода дня", "Небо"), choose(s, "sky"))
        assertEquals("weather", s.draft.mode)
        pick(s, "Погода с сервера") { s.draft.weatherSource == "real" }
        pick(s, "Отдельные кадры") { s.draft.weatherDelivery == "images" }
        pick(s, "Формат: phone") { s.draft.weatherFormat == "phone" }
        pick(s, "Динамическая тема") { s.draft.source == "dynamic" }
        assertEquals(listOf("Пульс"), choose(s, "pulse"))
        assertEquals("dynamic", s.draft.mode)
        // The format spinner is still offered after switching to the dynamic source.
        pick(s, "Формат: phone") { s.draft.weatherFormat == "phone" }
    }

    @Test
    fun applySetsTheWallpaperOfTheDayAndTheSavedListShowsItFiltered() {
        Host.server()
        val s = open()
        Host.click(s.window.decorView, "Применить")
        // Both screens, one after the other.
        Host.until(60) { listOf("status_home", "status_lock").all { repo.text(it) == "Обои установлены: Город в полдень" } }
        val id = WallpaperManager.getInstance(Host.app).getWallpaperId(WallpaperManager.FLAG_SYSTEM).toLong()
        // wallpaper_1 holds the id of the system wallpaper that Apply set.
        assertTrue(id > 0 && repo.number("wallpaper_1") == id)
        Host.click(s.window.decorView, "Показать сохранённые обои")
        Host.until { "Город: 1 из 1" in shown(s) }
        assertTrue(shown(s), "Город в полдень\nМесяц: 6 · Город в полдень" in shown(s) && "Установлены: Главный экран" in shown(s))
        // Filtering to winter hides the one saved wallpaper and stores the filter as JSON.
        pick(s, "Время года: Зима") { "Город: 0 из 1" in shown(s) }
        assertEquals("winter", JSONObject(repo.text("wallpaper_filter")).getString("season"))
    }

    @Test
    fun refreshesPausesResumesAndStopsManagingAScreen() {
        Host.server()
        // Only the home screen is managed, so its status is the one checked.
        repo.save(Selection(target = "home"))
        val alarms = shadowOf(Host.app.getSystemService(AlarmManager::class.java))
        val s = open()
        Host.click(s.window.decorView, "Обновить сейчас")
        Host.until(60) { repo.text("status_home") == "Обои установлены: Город в полдень" }
        assertTrue("Обновление запущено" in shown(s))
        Host.click(s.window.decorView, "Приостановить смену обоев")
        Host.until { !s.busy && repo.settings().paused }
        assertEquals("Смена обоев приостановлена.", repo.text("status_home"))
        Host.click(s.window.decorView, "Продолжить смену обоев")
        // Resuming schedules an alarm again.
        Host.until { !s.busy && !repo.settings().paused && alarms.scheduledAlarms.isNotEmpty() }
        Host.click(s.window.decorView, "Не менять обои этого экрана")
        // After stopping, the screen is no longer installed and the stop button is hidden.
        Host.until { !s.busy && !repo.installed() }
        assertEquals("Приложение не меняет обои этого экрана.", repo.text("status_home"))
        assertFalse("Не менять обои этого экрана" in shown(s))
    }

    @Test
    fun importsAPickedCollectionZipThatSourceLocalThenLists() {
        // The manifest records the image's real size and SHA-256 in hex, so the import's checks
        // pass.
        val image = ByteArrayOutputStream().also { Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        val manifest = """{"schema":1,"id":"harbor","title":"Гавань","items":[{"id":"dusk","title":"Гавань вечером",
            "preview":"previews/dusk.jpg","files":[{"url":"files/dusk.jpg","width":720,"height":1280,"bytes":${image.size},"sha256":"$sha"}]}]}"""
        val zip = File(Host.app.cacheDir, "harbor.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            mapOf("manifest.json" to manifest.toByteArray(), "files/dusk.jpg" to image).forEach { (name, bytes) ->
                out.putNextEntry(ZipEntry(name)); out.write(bytes); out.closeEntry()
            }
        }
        val s = open()
        Host.click(s.window.decorView, "Добавить коллекцию из ZIP")
        val asked = shadowOf(s).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
        // The picker's result is returned with a file URI pointing at the ZIP.
        shadowOf(s).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        Host.until { !s.busy && "Коллекция harbor добавлена" in shown(s) }
        pick(s, "Коллекции из ZIP") { s.draft.source == "local" }
        assertEquals(listOf("Гавань"), choose(s, "harbor"))
        // Choosing a local collection sets the mode to daily.
        assertEquals("daily", s.draft.mode)
    }

    @Test
    fun networkChoiceNotificationSwitchesAndExactAlarmPrompt() {
        // With app notices off and collection notices left on, opening asks for the notification
        // permission once.
        repo.put("notify_app_preference", "0")
        val s = open()
        // One switch is on, so opening asks for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(s).lastRequestedPermission.requestedPermissions.single())
        pick(s, "ZIP: только Wi-Fi") { "ZIP: выбрана только сеть Wi-Fi." in shown(s) }
        assertEquals("wifi", DownloadRequests.policy(repo))
        val boxes = Host.views(s.window.decorView).filterIsInstance<CheckBox>()
        // The checkboxes are for collection notices and then app notices; one click each flips
        // both stored preferences.
        assertEquals(listOf(true, false), boxes.map { it.isChecked })
        boxes.forEach { it.performClick() }
        assertEquals(listOf("0", "1"), listOf("notify_collections_preference", "notify_app_preference").map(repo::text))
        assertTrue(repo.settings().let { !it.notifyCollections && it.notifyApp })
        Host.click(s.window.decorView, "Разрешить точные будильники")
        val asked = shadowOf(s).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, asked.action)
        assertEquals("package:${Host.app.packageName}", asked.dataString)
        // Once exact alarms are allowed, a newly opened screen no longer shows the prompt.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertFalse("Разрешите точные будильники" in shown(open()))
    }
}
