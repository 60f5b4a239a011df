/*
 * Tests ZIP downloads for weather packages and offline collections, both from the screen and
 * through Archive and CollectionDownloads directly. Host.deliverDownloads plays the download
 * service: it fetches each pending request, writes the file and broadcasts completion, and the
 * app's receiver then verifies and unpacks. Progress lives in JSON state files under repo.root
 * (downloads/<hash>.json for weather, collection-downloads/<id>.json for collections). The error
 * tests write those files themselves with stage downloaded, which sends prepared bytes straight to
 * verification. The helpers at the end build ZIP bytes and store them as files.
 */
package ru.melredor.imperialschool.views

import android.os.Looper
import android.widget.Spinner
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * Lazy, so the Repository is made inside a test, once Robolectric has set up the application.
     */
    private val repo by lazy { Repository(Host.app) }
    private val sky = Selection("weather", "sky", "weather")

    /**
     * Builds the activity and waits up to 60 seconds until it is idle and the given control text
     * appears.
     */
    private fun open(control: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { screen ->
        Host.until(60) { !screen.busy && control in Host.texts(screen.window.decorView) }
    }

    // Lets the screen's one-second ticker run, then reads the screen.
    private fun shows(screen: MainActivity, text: String): Boolean {
        // Host.until's idle only runs tasks already due; moving the looper clock forward also lets
        // delayed status updates run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        return !screen.busy && text in Host.texts(screen.window.decorView)
    }

    @Test
    fun weatherPackageFetchedBeforeApplyLandsAfterCancelAndRetryAndServesTheFrame() {
        Host.server()
        repo.save(sky)
        val screen = open("Повторить загрузку ZIP")
        val root = screen.window.decorView
        // The screen keeps sky picked, but no screen is managed: the ZIP comes before Apply.
        repo.stopManaging("both")
        Host.click(root, "Повторить загрузку ZIP")
        Host.until { shows(screen, "ZIP: в очереди · Wi-Fi и мобильная сеть") }
        Host.click(root, "Отменить загрузку ZIP")
        Host.until { shows(screen, "ZIP: загрузка отменена") }
        // A cancelled job stays cancelled until forced: the worker's unforced ensure enqueues nothing.
        val data = repo.catalogue(Selection("online"))
        // The sky weather descriptor from the online catalogue plus the served version name the
        // same package the screen was downloading.
        Archive.ensure(repo, data, data.collections.first { it.id == "sky" }.weather!!, sky, StubServer.WEATHER_VERSION)
        Host.until { shows(screen, "ZIP: загрузка отменена") }
        Host.click(root, "Повторить загрузку ZIP")
        Host.until { shows(screen, "ZIP: в очереди") }
        // After the cancel and retry, exactly one pending request is delivered.
        assertEquals(1, Host.deliverDownloads())
        Host.until(90) { shows(screen, "ZIP: готов · скачан и проверен") }
        val packages = File(repo.root, "weather-packages").listFiles()!!.toList()
        assertEquals(1, packages.size)
        assertEquals(StubServer.WEATHER_VERSION, JSONObject(packages[0].readText()).getString("version"))
        // Unpacking fills weather-images; the count is pinned to what the stub's package holds.
        assertEquals(572, File(repo.root, "weather-images").listFiles()!!.size)
        Host.click(root, "Применить")
        Host.until(60) { repo.text("status_home").startsWith("Обои установлены: ") }
        // Apply finds the package already stored, so it requests no download and the package files
        // stay as they were.
        assertEquals(0, Host.deliverDownloads())
        assertEquals(packages, File(repo.root, "weather-packages").listFiles()!!.toList())
    }

    @Test
    fun collectionZipFromTheScreenRestartsOnWifiOnlyAndThenListsUnderLocal() {
        Host.server()
        repo.save(Selection("online", "forest", "seasonal"))
        val screen = open("Скачать для работы без интернета")
        val root = screen.window.decorView
        Host.click(root, "Скачать для работы без интернета")
        Host.until { shows(screen, "ZIP: в очереди · Wi-Fi и мобильная сеть") }
        val state = File(repo.root, "collection-downloads/forest.json")
        val first = JSONObject(state.readText()).getLong("download_id")
        // Moving the network spinner from its current row to row 1 restarts the job under a new
        // download_id with network_policy wifi.
        Host.views(root).filterIsInstance<Spinner>().first { it.selectedItem == "ZIP: Wi-Fi и мобильная сеть" }.setSelection(1)
        Host.until { shows(screen, "ZIP: выбрана только сеть Wi-Fi.") && "ZIP: в очереди · только Wi-Fi" in Host.texts(root) }
        val restarted = JSONObject(state.readText())
        assertTrue(restarted.getLong("download_id") != first)
        assertEquals("wifi", restarted.getString("network_policy"))
        assertEquals(1, Host.deliverDownloads())
        Host.until(60) { shows(screen, "ZIP: готов · скачан и проверен") }
        // The unpacked image sits under collections/forest, and local() now lists just that
        // collection.
        assertTrue(File(repo.root, "collections/forest/files/winter.jpg").isFile)
        assertEquals(listOf("forest"), repo.local()!!.collections.map { it.id })
    }

    @Test
    fun wrongShaOrForeignFileEndsTheWeatherPackageInError() {
        val served = served("weather-sky-phone.zip")
        // A ZIP with the real manifest plus an extra entry, so its own hash is right but its
        // contents are not.
        val bad = zip("manifest.json" to first(served), "evil.txt" to ByteArray(1))
        val c = repo.catalogue(Selection("online")).collections.first { it.id == "sky" }.weather!!
        fun verify(hash: String): JSONObject {
            val marker = File(repo.root, "downloads/$hash.json")
            // Writes a marker as if the download had finished, pointing at the bad ZIP, so verify
            // works on it at once.
            Net.atomic(marker, JSONObject().put("stage", "downloaded").put("download_id", 7).put("path", keep(bad).path)
                .put("archive", JSONObject()).put("collection", c).put("format", "phone")
                .put("version", StubServer.WEATHER_VERSION).toString().toByteArray())
            Archive.verify(repo, hash)
            // The test polls the marker until its stage turns to error and then returns the whole
            // record.
            Host.until { JSONObject(marker.readText()).optString("stage") == "error" }
            return JSONObject(marker.readText())
        }
        // With a hash that does not match, SHA fails first; with the file's real hash, the extra
        // entry is what fails.
        assertEquals("SHA-256 ZIP не совпадает", verify("0".repeat(64)).getString("message"))
        assertEquals("Посторонние файлы в ZIP", verify(Net.sha(keep(bad))).getString("message"))
        // Neither failure leaves a stored package.
        assertTrue(File(repo.root, "weather-packages").listFiles().isNullOrEmpty())
    }

    @Test
    fun collectionUnpackRefusesWrongShaForeignNamesAndAnotherCollection() {
        val forest = served("collection-forest.zip")
        // sha defaults to the real hash of the bytes, so only the first case exercises the hash
        // check.
        fun unpack(id: String, bytes: ByteArray, sha: String = Net.sha(keep(bytes))): String {
            val state = File(repo.root, "collection-downloads/$id.json")
            Net.atomic(state, JSONObject().put("stage", "downloaded").put("download_id", 7).put("path", keep(bytes).path)
                .put("sha256", sha).toString().toByteArray())
            // Any exception from unpack is dropped; the outcome is read back from the state file.
            runCatching { CollectionDownloads.unpack(repo, id) { false } }
            return JSONObject(state.readText()).let { it.getString("stage") + ": " + it.getString("message") }
        }
        assertEquals("error: SHA-256 ZIP не совпадает. Обновите список и скачайте ZIP заново.", unpack("forest", forest, "0".repeat(64)))
        assertEquals("error: Неверное содержимое ZIP", unpack("forest", zip("manifest.json" to first(forest), "evil.txt" to ByteArray(1))))
        // The genuine forest ZIP stored under id city: its manifest belongs to another collection.
        assertEquals("error: ZIP относится к другой коллекции", unpack("city", forest))
        // None of the three failures leaves an unpacked collection.
        assertTrue(File(repo.root, "collections").listFiles().isNullOrEmpty())
    }

    private fun served(name: String): ByteArray {
        Host.server()
        return URL("https://games.example/assets/arcade/views/downloads/$name").readBytes()
    }

    // The manifest is each served ZIP's first entry.
    private fun first(zip: ByteArray) = ZipInputStream(zip.inputStream()).use { it.nextEntry; it.readBytes() }

    /**
     * Builds a ZIP in memory with the entries in the given order; each entry ends when the next is
     * put or the stream closes.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes) } }
    }.toByteArray()

    /**
     * Named by contentHashCode, so the same bytes map to the same path and writing again
     * overwrites it.
     */
    private fun keep(bytes: ByteArray) = File(repo.root, "test-${bytes.contentHashCode()}.zip").apply { writeBytes(bytes) }
}
