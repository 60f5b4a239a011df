/*
 * Exercises the app-update flow under Robolectric against the stub server. From the screen it
 * covers checking for a release, posting one notice per version, and downloading the APK and
 * handing it to the installer through a content URI. Other tests call AppRelease directly to pin
 * three things: which stored release records count as offered, which descriptors prepare rejects,
 * and how check throttles itself by the stored app_checked time. Every test that reaches the
 * network calls Host.server first, so URL reads and the app's own fetches hit the stub.
 */
package ru.melredor.imperialschool.views

import android.app.NotificationManager
import android.content.Intent
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AppReleaseTest {
    /**
     * Base address the stub server answers; the APK and the release JSON are read at paths
     * relative to it.
     */
    private val site = "https://games.example/assets/arcade/views/"
    /**
     * Lazy, so the bytes are fetched on first use, which in each test comes after Host.server has
     * started the stub.
     */
    private val apk by lazy { URL(site + StubServer.APK).readBytes() }

    @Test
    fun checksDownloadsAndOpensTheInstallerFromTheScreenAndNotifiesOnce() {
        Host.server()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = screen.window.decorView
        Host.click(root, "Проверить обновление приложения")
        Host.until { "Доступна версия 1.5.0." in Host.texts(root) }
        val notices = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        // Exactly one notification after the first check, read back under id 2, whose text begins
        // with the same message the screen shows.
        assertEquals(1, notices.size())
        assertTrue(notices.getNotification(2).extras.getString("android.text")!!.startsWith("Доступна версия 1.5.0."))

        Host.click(root, "Скачать и установить 1.5.0")
        // Allowed up to 60 seconds, because the download and its check run off the main looper
        // before the installer opens.
        Host.until(60) { "Установщик открыт" in Host.texts(root) }
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer receives a content URI with read permission granted, and reading through
        // it returns exactly the served bytes.
        assertEquals("content", intent.data!!.scheme)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, screen.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })

        // The same version is not announced twice.
        Host.click(root, "Проверить обновление приложения")
        // Only busy is awaited, since no new text is expected; the count staying at 1 is the
        // check.
        Host.until { !screen.busy }
        assertEquals(1, notices.size())
    }

    @Test
    fun offersOnlyNewerBuildsAsPlainApkFilesInTheDownloadsFolder() {
        val repo = Repository(Host.app)
        // Stores a release record under app_release and asks available whether it would be
        // offered; with the default build 18 it is, and with 17 it is not.
        fun offered(url: String, build: Int = 18): Boolean {
            repo.put("app_release", JSONObject().put("version", "1.5.0").put("build", build).put("url", url).toString())
            return AppRelease.available(repo) != null
        }
        assertTrue(offered(site + "downloads/views-1.5.0.apk"))
        assertTrue(!offered(site + "downloads/views-1.5.0.apk", 17))
        // Only a plain .apk directly under downloads passes: another folder, a nested folder, an
        // encoded parent step, a query string and a non-APK extension are each refused.
        assertTrue(!offered(site + "other/views-1.5.0.apk"))
        assertTrue(!offered(site + "downloads/sub/views-1.5.0.apk"))
        assertTrue(!offered(site + "downloads/..%2Fviews-1.5.0.apk"))
        assertTrue(!offered(site + "downloads/views.apk?v=.apk"))
        assertTrue(!offered(site + "downloads/views-1.5.0.zip"))
    }

    @Test
    fun prepareRefusesAWrongHashOrBuildAndKeepsNoFile() {
        Host.server()
        // The served descriptor is copied through toString so each variant changes one field and
        // good stays intact.
        val good = JSONObject(URL(site + "android-release.json").readText()).getJSONObject("release")
        val wrongHash = JSONObject(good.toString()).put("sha256", "0".repeat(64))
        val wrongBuild = JSONObject(good.toString()).put("build", StubServer.RELEASE_BUILD + 1)
        // A hash mismatch and a build mismatch both throw IllegalArgumentException with one shared
        // message.
        for (release in listOf(wrongHash, wrongBuild)) assertEquals("APK не прошёл проверку размера, SHA-256 или версии",
            assertThrows(IllegalArgumentException::class.java) { AppRelease.prepare(Host.app, release) }.message)
        // The update folder is empty after both failures, so prepare leaves no rejected file
        // behind; the correct descriptor then gives a file as long as the served APK.
        assertEquals(0, File(Host.app.cacheDir, "views-updates").list()!!.size)
        assertEquals(apk.size.toLong(), AppRelease.prepare(Host.app, good).length())
    }

    @Test
    fun theDailyCheckWaitsADayUnlessForcedAndStaysSilentWithNoticesOff() {
        Host.server()
        val repo = Repository(Host.app)
        repo.put("notify_app_preference", "0")
        val hour = 3_600_000L
        // Checked an hour ago: the unforced check returns an empty string and leaves nothing
        // offered.
        repo.putNumber("app_checked", System.currentTimeMillis() - hour)
        assertEquals("", AppRelease.check(Host.app, repo))
        assertNull(AppRelease.available(repo))
        // force skips the waiting period; then a timestamp 25 hours old lets the unforced check
        // run too.
        assertEquals("Доступна версия 1.5.0.", AppRelease.check(Host.app, repo, force = true))
        repo.putNumber("app_checked", System.currentTimeMillis() - 25 * hour)
        assertEquals("Доступна версия 1.5.0.", AppRelease.check(Host.app, repo))
        assertNotNull(AppRelease.available(repo))
        // With notify_app_preference set to 0, neither successful check posted a notification.
        assertEquals(0, shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }
}
