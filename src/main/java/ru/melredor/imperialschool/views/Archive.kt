/*
 * Manages the download of a ZIP weather package for one collection and format. ensure reuses a
 * cached archive descriptor for up to a day and checks the on-disk state to decide whether to
 * skip, keep, resume or restart a DownloadManager transfer. It records each transfer in a JSON
 * marker named downloads/<sha256>.json. progress reads that marker, adds live DownloadManager
 * status and queues verify once the bytes arrive; completed does the same from a download-finished
 * event by matching the download id. verify queues one unique PackageWorker per hash. ensure and
 * cancel share a lock, while progress and completed run without it.
 */
package ru.melredor.imperialschool.views

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import org.json.JSONObject

object Archive {
    /**
     * Only ensure and cancel synchronise on this, so their read-modify-write of a marker can't
     * interleave with each other.
     */
    private val lock = Any()
    private fun manager(repo: Repository) = repo.context.getSystemService(DownloadManager::class.java)
    /**
     * Cache key for one collection's descriptor in one format, e.g. id alps and format f give
     * zip_descriptor_alps_f.
     */
    private fun key(c: JSONObject, format: String) =
        "zip_descriptor_${c.getString("id")}_$format"
    /**
     * The marker is named by archive hash rather than collection, so any two collections or
     * formats with the same archive share one job.
     */
    private fun jobPath(repo: Repository, hash: String) =
        File(repo.root, "downloads/$hash.json")

    fun ensure(repo: Repository, data: Catalogue, c: JSONObject, s: Selection, version: String, force: Boolean = false): Unit = synchronized(lock) {
        // Selections that don't deliver weather as ZIP never touch archive state.
        if (s.weatherDelivery != "zip") return
        val format = Weather.format(c, s)
        val now = System.currentTimeMillis()
        val cacheKey = key(c, format)
        val cached = runCatching { JSONObject(repo.text(cacheKey)) }.getOrNull()
        // The cached descriptor is reused only when not forced, its version matches and it was
        // checked within the last 86,400,000 ms (24 hours). A checked_at in the future gives a
        // negative age and forces a refetch.
        val descriptor = if (cached != null &&
            !force &&
            cached.optString("version") == version &&
            now - cached.optLong("checked_at") in 0 until 86_400_000L
        ) cached else Weather.descriptor(data, c, format).apply {
            // The fresh descriptor is stamped and stored before the version check below, so a
            // mismatch still leaves the newest descriptor cached for progress and cancel.
            put("checked_at", now)
            repo.put(cacheKey, toString())
        }
        // Throws IllegalArgumentException when the server's archive version differs from the
        // version the caller expects; nothing is enqueued in that case.
        require(descriptor.getString("version") == version) { "Версия ZIP изменилась. Обновляю каталог." }
        val hash = descriptor.getString("sha256")
        val ready = File(repo.root, "weather-packages/$hash.json")
        // A package already unpacked for this version needs no download.
        if (ready.isFile && JSONObject(ready.readText()).optString("version") == version) return
        val marker = jobPath(repo, hash)
        var job = runCatching { JSONObject(marker.readText()) }.getOrNull()
        // A marker saying ready without the unpacked package is stale, so it is dropped and a new
        // download starts.
        if (job?.optString("stage") == "ready" && !ready.isFile) {
            marker.delete()
            job = null
        }
        // A job the user cancelled stays cancelled unless the call is forced.
        if (job?.optString("stage") == "cancelled") {
            if (!force) return
            marker.delete()
            job = null
        }
        if (job != null) {
            // If DownloadManager now reports failure, or no longer knows the id, while the marker
            // still says downloading, the error from progress is written into the marker.
            val current = progress(repo, c, s)
            if (current.optString("stage") == "error" &&
                job.optString("stage") == "downloading"
            ) {
                job = current.put("updated_at", now)
                Net.atomic(marker, job.toString().toByteArray())
            }
            // Any existing job makes an unforced call return, and so does a forced call whose job
            // is not in error. If the transfer has finished, verification is queued again; KEEP
            // makes repeats harmless. Only a forced call on an errored job falls through to
            // restart.
            if (job.optString("stage") != "error" || !force) {
                if (progress(repo, c, s).optString("stage") == "downloaded") verify(repo, hash)
                return
            }
            // The failed transfer is removed from DownloadManager before a new one is enqueued
            // under the same marker path.
            manager(repo).remove(job.optLong("download_id"))
            marker.delete()
        }
        // This is the same file that setDestinationInExternalFilesDir targets below; deleting it
        // first keeps a leftover ZIP from an earlier attempt from lingering there.
        val destination = File(
            repo.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "$hash.zip",
        ).apply { parentFile!!.mkdirs(); delete() }
        // The ?v=hash query gives each archive its own URL, and the allowed network types come
        // from the stored policy.
        val download = DownloadRequests.allowNetworks(
            DownloadManager.Request(Uri.parse("${SITE}${descriptor.getString("url")}?v=$hash")),
            DownloadRequests.policy(repo),
        )
            .setTitle("Обои · ${c.getString("title")}")
            .setDescription("Пакет погодных кадров для телефона")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(
                repo.context,
                Environment.DIRECTORY_DOWNLOADS,
                "$hash.zip",
            )
        // The marker is written atomically only after enqueue returns, so it always holds a real
        // download id for completed and progress to look up.
        Net.atomic(marker, JSONObject()
            .put("download_id", manager(repo).enqueue(download))
            .put("collection", c)
            .put("format", format)
            .put("version", version)
            .put("archive", descriptor)
            .put("path", destination.path)
            .put("stage", "downloading")
            .put("network_policy", DownloadRequests.policy(repo))
            .put("updated_at", now)
            .toString().toByteArray())
    }

    /**
     * The work name is unique per hash with KEEP, so while a worker for this hash is still pending
     * or running, further calls add nothing.
     */
    fun verify(repo: Repository, hash: String) {
        WorkManager.getInstance(repo.context).enqueueUniqueWork(
            "package-$hash",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(PackageWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putString(
                            "hash",
                            hash,
                        )
                        .build(),
                )
                .build(),
        )
    }

    /**
     * Handles a finished DownloadManager id. Markers are keyed by hash, not by id, so every marker
     * is scanned for a matching download_id.
     */
    fun completed(context: Context, id: Long) {
        val repository = Repository(context)
        repository.root.resolve("downloads")
            .listFiles()
            ?.filter { it.extension == "json" }
            ?.forEach { marker ->
                runCatching {
                    val job = JSONObject(marker.readText())
                    // Markers for other downloads and jobs already ready are skipped. Each marker
                    // is inside runCatching, so a corrupt one doesn't stop the scan.
                    if (job.optLong("download_id") != id || job.optString("stage") == "ready") {
                        return@forEach
                    }
                    val transfer = manager(repository).query(
                        DownloadManager.Query().setFilterById(id),
                    ) ?: return@forEach
                    // Only a successful transfer queues verification, and the marker's stage is
                    // not changed here; progress reports failures.
                    transfer.use { status ->
                        if (status.moveToFirst() &&
                            status.getInt(status.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                            DownloadManager.STATUS_SUCCESSFUL
                        ) verify(
                            repository,
                            job.getJSONObject("archive").getString("sha256"),
                        )
                    }
                }
            }
    }

    /**
     * Returns the marker enriched for display and never writes it back. Stages such as downloaded
     * or error from live status exist only in the returned object. An empty object means there is
     * no descriptor, or neither a marker nor a package.
     */
    fun progress(repo: Repository, c: JSONObject, s: Selection): JSONObject {
        val descriptor = runCatching {
            JSONObject(repo.text(key(c, Weather.format(c, s))))
        }.getOrElse { return JSONObject() }
        val ready = File(repo.root, "weather-packages/${descriptor.getString("sha256")}.json")
        val job = runCatching {
            JSONObject(jobPath(repo, descriptor.getString("sha256")).readText())
        }.getOrElse { return if (ready.isFile) JSONObject().put("stage", "ready") else JSONObject() }
        if (job.optString("stage") == "ready" && !ready.isFile) {
            return JSONObject().put("stage", "error").put(
                "message",
                "Архив ещё не подготовлен. Нажмите «Повторить загрузку ZIP».",
            )
        }
        if (job.optString("stage") == "ready") {
            // A ready archive whose version differs from the current forecast
            // package version is reported as outdated.
            val currentVersion = repo.weatherPair(c, s)
                ?.optJSONObject("forecast")
                ?.let(Weather::packageVersion)
            // A missing or blank current version skips the outdated check.
            if (!currentVersion.isNullOrBlank() && job.optString("version") != currentVersion) {
                job.put("stage", "outdated").put(
                    "message",
                    "ZIP другой версии. Используется проверенный текущий JPEG.",
                )
            }
        }
        // Live status is queried only while a transfer is in flight; cancelled, error, ready and
        // outdated jobs are returned as stored.
        if (job.optString("stage") in setOf("downloading", "downloaded")) {
            val transfer = manager(repo).query(
                DownloadManager.Query().setFilterById(job.getLong("download_id")),
            ) ?: return job
            transfer.use { status ->
                if (status.moveToFirst()) {
                    val androidStatus = status.getInt(
                        status.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS),
                    )
                    // total falls back to the descriptor's byte count when DownloadManager reports
                    // a non-positive size, as it does before the length is known.
                    job.put("received", status.getLong(
                        status.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                        ),
                    )).put(
                        "total",
                        status.getLong(
                            status.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                            ),
                        ).takeIf { it > 0 } ?: descriptor.getLong("bytes"),
                    ).put("transfer_status", androidStatus)
                    when (androidStatus) {
                        DownloadManager.STATUS_PAUSED -> job.put(
                            "message",
                            when (status.getInt(
                                status.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON),
                            )) {
                                DownloadManager.PAUSED_WAITING_TO_RETRY ->
                                    "Android повторит загрузку ZIP"
                                DownloadManager.PAUSED_WAITING_FOR_NETWORK ->
                                    "Ожидаю сеть для ZIP"
                                // Waiting for Wi-Fi is expected under a wifi policy; under any
                                // other policy the wait was imposed by the system.
                                DownloadManager.PAUSED_QUEUED_FOR_WIFI ->
                                    if (job.optString("network_policy") == "wifi")
                                        "Ожидание Wi-Fi"
                                    else "Android ограничил мобильную загрузку. Проверьте ограничения трафика."
                                else -> "Android приостановил загрузку ZIP"
                            },
                        )
                        DownloadManager.STATUS_PENDING -> job.put(
                            "message",
                            "Ожидаю начала загрузки ZIP",
                        )
                        // Each poll that sees success queues verification again; KEEP on the
                        // unique work name keeps this from starting duplicate workers.
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            job.put("stage", "downloaded")
                            verify(repo, descriptor.getString("sha256"))
                        }
                        DownloadManager.STATUS_FAILED -> job.put(
                            "stage",
                            "error",
                        ).put(
                            "message",
                            UiErrors.download(
                                status.getInt(
                                    status.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON),
                                ),
                            ),
                        )
                        else -> job.put(
                            "message",
                            "Скачиваю ZIP",
                        )
                    }
                } else {
                    // An empty query result means the id was removed from DownloadManager, so the
                    // job is shown as a cancelled download.
                    job.put("stage", "error").put(
                        "message",
                        "Загрузка ZIP отменена. Нажмите «Обновить сейчас».",
                    )
                }
            }
        }
        return job
    }

    /**
     * Throws if the cached descriptor or the marker can't be read or parsed. Only a downloading
     * job is cancelled; any other stage is left unchanged.
     */
    fun cancel(repo: Repository, c: JSONObject, s: Selection) = synchronized(lock) {
        val hash = JSONObject(repo.text(key(c, Weather.format(c, s)))).getString("sha256")
        val marker = jobPath(repo, hash)
        val job = JSONObject(marker.readText())
        if (job.optString("stage") == "downloading") {
            manager(repo).remove(job.getLong("download_id"))
            // The cancelled stage makes later unforced ensure calls return early.
            Net.atomic(marker, job.put("stage", "cancelled").put(
                "message",
                "Загрузка отменена. Текущие обои сохранены.",
            ).toString().toByteArray())
        }
    }
}
