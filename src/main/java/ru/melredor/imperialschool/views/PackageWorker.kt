/*
 * Runs as a WorkManager job that checks and unpacks a downloaded weather image ZIP, identified by
 * its SHA-256 hash. It reads a JSON state file under the repository root and checks the archive's
 * hash, entry list and manifest. It then stores every image not already valid at its target path
 * and saves the manifest. Each stage is written back to the state file through updateState. If any
 * step throws, it removes the download, marks the collection for refresh, records the error and
 * schedules a refresh.
 */
package ru.melredor.imperialschool.views

import android.app.DownloadManager
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import org.json.JSONObject

class PackageWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        val repository = Repository(applicationContext)
        val hash = inputData.getString("hash").orEmpty()
        // The hash must be exactly 64 lowercase hex characters, so it can contain no path
        // separators before it becomes part of the state file name.
        if (!Regex("[a-f0-9]{64}").matches(hash)) return Result.failure()
        val stateFile = File(repository.root, "downloads/$hash.json")
        val state = try {
            JSONObject(stateFile.readText())
        } catch (e: Exception) {
            return Result.failure()
        }
        // A cancelled download stops here without touching the archive and reports success.
        if (state.optString("stage") == "cancelled") return Result.success()
        return try {
            val download = File(state.getString("path"))
            // Fails when the archive metadata is missing
            state.getJSONObject("archive")
            requireView(download.isFile, "ZIP отсутствует. Повторите загрузку.")
            updateState(state, stateFile, "verifying", "Проверяю ZIP")
            requireView(Net.sha(download) == hash, "SHA-256 ZIP не совпадает")
            ZipFile(download).use { zip ->
                val names = zip.entries().asSequence().map { it.name }.toList()
                // An archive is rejected if any entry name appears twice or if it has more than
                // 8010 entries.
                requireView(names.distinct().size == names.size && names.size <= 8010, "Неверный состав ZIP")
                val entry = zip.getEntry("manifest.json") ?: error("В ZIP нет манифеста")
                requireView(entry.size in 1..5_000_000, "Неверный манифест ZIP")
                val manifestBytes = zip.getInputStream(entry).use { Net.bounded(it, 5_000_000) }
                val manifest = JSONObject(String(manifestBytes, Charsets.UTF_8))
                val images = Weather.packageManifest(
                    manifest,
                    state.getJSONObject("collection"),
                    state.getString("format"),
                    state.getString("version")
                )
                // The allowed entries are exactly the image URLs from the manifest plus four fixed
                // names, so the check below fails on any other entry.
                val exact = images.map { it.getString("url") }.toSet() +
                    setOf("manifest.json", "weather-package.json", "README.txt", "files/")
                // The declared image sizes must also total at most 8 × 1024³ = 8,589,934,592
                // bytes.
                requireView(names.all(exact::contains) &&
                    images.sumOf { it.getLong("bytes") } <= 8L * 1024 * 1024 * 1024, "Посторонние файлы в ZIP")
                images.forEachIndexed { index, item ->
                    if (isStopped) throw IOException("Подготовка ZIP остановлена")
                    // Progress is saved only on every fifth image: with 12 images it is written at
                    // indices 0, 5 and 10.
                    if (index % 5 == 0) {
                        updateState(state, stateFile, "unpacking", "Проверяю и сохраняю кадры", index, images.size)
                    }
                    val image = ImageFile(
                        item.getString("url"), item.getInt("width"),
                        item.getInt("height"), item.getLong("bytes"), item.getString("sha256")
                    )
                    val target = repository.weatherPath(image)
                    // Images already valid at their target are skipped, so running the job again
                    // only writes the missing or bad ones.
                    if (!validImage(target, image)) {
                        val imageEntry = zip.getEntry(image.url) ?: error("Нет файла ZIP")
                        requireView(imageEntry.size == image.bytes, "Неверный размер файла ZIP")
                        zip.getInputStream(imageEntry).use { writeImage(it, target, image) }
                    }
                }
                // The manifest is stored under the package hash with client_api set to "1.7".
                Net.atomic(
                    File(repository.root, "weather-packages/$hash.json"),
                    manifest.put("client_api", "1.7").toString().toByteArray()
                )
            }
            updateState(state, stateFile, "ready", "ZIP готов")
            WeatherCache.prune(repository)
            applicationContext.getSystemService(DownloadManager::class.java)
                .remove(state.getLong("download_id"))
            Schedule.now(applicationContext, false)
            Result.success()
        } catch (failure: Exception) {
            applicationContext.getSystemService(DownloadManager::class.java)
                .remove(state.optLong("download_id", -1))
            repository.put("weather_refresh_${state.getJSONObject("collection").getString("id")}", "1")
            repository.putNumber("catalogue_checked", 0)
            updateState(state, stateFile, "error", UiErrors.message(failure))
            Schedule.refresh(applicationContext, false)
            Result.failure()
        }
    }

    /**
     * completed and count default to 0, so every stage except unpacking resets the progress
     * counters; the whole state object is rewritten on each call.
     */
    private fun updateState(
        state: JSONObject,
        file: File,
        stage: String,
        message: String,
        completed: Int = 0,
        count: Int = 0
    ) {
        state.put("stage", stage).put("message", message).put("completed", completed)
            .put("count", count).put("updated_at", System.currentTimeMillis())
        Net.atomic(file, state.toString().toByteArray())
    }
}
