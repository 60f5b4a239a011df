/*
 * Tracks the download and installation of a collection ZIP per collection id, keeping its state as
 * JSON in collection-downloads/<id>.json. start enqueues the file with DownloadManager and records
 * stage "downloading". progress polls DownloadManager while in that stage, and once the transfer
 * succeeds it queues unique work whose worker calls unpack. unpack checks the SHA-256, imports the
 * ZIP and moves the stage through "verifying" to "ready", or to "error" on any failure. start,
 * cancel and unpack share one lock, so a new download or a cancellation cannot interleave with an
 * import that writes the same state file.
 */
package ru.melredor.imperialschool.views

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.io.File

import org.json.JSONObject

object CollectionDownloads {
    /**
     * Held by start, cancel and unpack. progress and completed take no lock themselves, so
     * progress is serialized only when start calls it.
     */
    private val lock = Any()

    private fun path(repo: Repository, id: String) =
        File(repo.root, "collection-downloads/$id.json")

    private fun manager(repo: Repository) =
        repo.context.getSystemService(DownloadManager::class.java)

    fun progress(repo: Repository, id: String): JSONObject {
        // An id rejected by packId, or a missing or unreadable state file, yields an empty object
        // whose optString("stage") is "", which start treats as no earlier download.
        if (!packId.matches(id)) return JSONObject()
        val state = try { JSONObject(path(repo, id).readText()) } catch (e: Exception) { return JSONObject() }
        // Если пользователь удалил распакованные файлы, не оставляем ложный
        // статус готовности и не просим его выбрать несуществующий пакет.
        if (state.optString("stage") == "ready" &&
            !File(repo.root, "collections/$id/manifest.json").isFile
        ) {
            // This and every later change in progress alters only the returned object; the state
            // file keeps its stored stage.
            state.put("stage", "error").put(
                "message",
                "Сохранённый пакет отсутствует. Скачайте его снова."
            )
        }
        // Only a transfer still in progress needs DownloadManager; other stages are returned as
        // stored, apart from the manifest check above.
        if (state.optString("stage") != "downloading") return state
        val query = manager(repo).query(
            DownloadManager.Query().setFilterById(state.getLong("download_id"))
        ) ?: return state
        query.use { cursor ->
            if (!cursor.moveToFirst()) {
                state.put("stage", "error").put(
                    "message", "Загрузка отменена. Можно скачать снова."
                )
                return state
            }
            val received = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            )
            val total = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            )
            state.put("received", received)
            // DownloadManager reports a non-positive size until the size is known, so the expected
            // size written by start stays in place until then.
            if (total > 0) state.put("total", total)
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            state.put("transfer_status", status)
            when (status) {
                DownloadManager.STATUS_PAUSED -> {
                    val reason = cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                    )
                    // Для паузы объясняем, чего именно ждёт загрузка.
                    state.put(
                        "message",
                        when (reason) {
                            // A Wi-Fi wait for a download queued under any policy other than
                            // "wifi" means the system, not the app, blocked mobile data.
                            DownloadManager.PAUSED_QUEUED_FOR_WIFI -> if (
                                state.optString("network_policy") == "wifi"
                            ) "Ожидание Wi-Fi"
                            else "Android ограничил мобильную загрузку. Проверьте ограничения трафика."
                            DownloadManager.PAUSED_WAITING_TO_RETRY -> "Android повторит загрузку"
                            else -> "Ожидаю сеть"
                        }
                    )
                }
                DownloadManager.STATUS_RUNNING -> state.put(
                    "message", "Скачиваю пакет"
                )
                DownloadManager.STATUS_PENDING -> state.put(
                    "message", "Ожидаю начала загрузки"
                )
                // A finished transfer hands off to the worker. ExistingWorkPolicy.KEEP means
                // repeated polls while that work is queued or running do not start a second
                // import.
                DownloadManager.STATUS_SUCCESSFUL -> {
                    state.put("stage", "downloaded")
                    verify(repo, id)
                }
                DownloadManager.STATUS_FAILED -> {
                    val reason = cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                    )
                    state.put("stage", "error").put("message", UiErrors.download(reason))
                }
                else -> state.put("message", "Скачиваю пакет")
            }
        }
        return state
    }

    fun start(repo: Repository, archive: CollectionArchive) {
        synchronized(lock) {
            // Example: an earlier state with the same sha256 and stage "error" or "cancelled" is
            // not in the list, so the package is downloaded again; the same sha256 with stage
            // "downloading" returns at once.
            val old = progress(repo, archive.collection)
            // Под одним id могут быть разные версии, поэтому «ничего не
            // делать» можно только при совпадении хэша: обновлённый пакет
            // должен скачиваться даже когда сохраняет id прежнего набора.
            if (old.optString("sha256") == archive.sha256 &&
                old.optString("stage") in listOf("downloading", "downloaded", "verifying", "ready") &&
                !(old.optString("stage") == "ready" &&
                    !File(repo.root, "collections/${archive.collection}/manifest.json").isFile)
            ) {
                return
            }
            // Отменяем прежнюю распаковку и прежнюю загрузку этой коллекции.
            WorkManager.getInstance(repo.context)
                .cancelUniqueWork("collection-package-${archive.collection}")
            if (old.has("download_id"))
                // Removing the old DownloadManager entry also deletes any file it downloaded.
                manager(repo).remove(old.getLong("download_id"))
            // The file name depends on sha256, so each version gets its own file. A repeated
            // download of one version lands on the same name, which is why that file is deleted
            // first.
            val name = "collection-${archive.sha256}.zip"
            // ZIP хранится в приватной папке приложения.
            val bundle = File(
                repo.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name
            )
            bundle.parentFile!!.mkdirs()
            // Удаляем остатки прежнего файла с тем же именем.
            bundle.delete()
            // The sha256 query parameter gives each package version a distinct URL.
            val request = DownloadRequests.allowNetworks(
                DownloadManager.Request(
                    Uri.parse("$SITE${archive.url}?v=${archive.sha256}")
                ),
                DownloadRequests.policy(repo)
            )
                .setTitle("Обои · ${archive.title}")
                .setDescription("Обычная коллекция для работы без интернета")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                .setDestinationInExternalFilesDir(
                    repo.context,
                    Environment.DIRECTORY_DOWNLOADS,
                    name
                )
            // The id returned by enqueue is what progress, cancel, completed and unpack later use
            // to find or remove this transfer.
            val downloadId = manager(repo).enqueue(request)
            // "total" starts as the archive's declared size; progress returns DownloadManager's
            // size instead once known, without writing it back.
            Net.atomic(
                path(repo, archive.collection),
                archive.json()
                    .put("download_id", downloadId)
                    .put("path", bundle.path)
                    .put("stage", "downloading")
                    // Запоминаем сетевую политику, с которой поставлена загрузка.
                    .put("network_policy", DownloadRequests.policy(repo))
                    .put("total", archive.bytes).toString().toByteArray()
            )
        }
    }

    /**
     * The state file is read without catching, so an absent or malformed file throws to the
     * caller. Only stage "downloading" is cancelled, and the stored "cancelled" stage makes a
     * later unpack return without importing.
     */
    fun cancel(repo: Repository, id: String) {
        synchronized(lock) {
            val state = JSONObject(path(repo, id).readText())
            if (state.optString("stage") != "downloading") return
            manager(repo).remove(state.getLong("download_id"))
            Net.atomic(
                path(repo, id),
                state.put("stage", "cancelled")
                    .put("message", "Загрузка отменена. Можно скачать снова.")
                    .toString().toByteArray()
            )
        }
    }

    // Проверка и распаковка ZIP выполняются в WorkManager, а не в вызывающем потоке.
    private fun verify(repo: Repository, id: String) {
        // The unique name matches the one start cancels, tying each import to its collection id.
        WorkManager.getInstance(repo.context)
            .enqueueUniqueWork(
                "collection-package-$id",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<CollectionPackageWorker>()
                    .setInputData(workDataOf("collection" to id)).build()
            )
    }

    /**
     * Finds the state file whose download_id matches and which is still "downloading", then lets
     * progress query DownloadManager; on success that enqueues the import. The returned state is
     * not stored.
     */
    fun completed(context: Context, id: Long) {
        val repo = Repository(context)
        File(repo.root, "collection-downloads").listFiles()?.forEach { file ->
            try {
                val value = JSONObject(file.readText())
                if (
                    value.optLong("download_id") == id &&
                    value.optString("stage") == "downloading"
                ) {
                    progress(repo, value.getString("collection"))
                }
            } catch (_: Exception) {
                // Повреждённый JSON не должен блокировать остальные загрузки.
            }
        }
    }

    // Общий lock упорядочивает распаковку с отменой и новой загрузкой.
    fun unpack(repo: Repository, id: String, stopped: () -> Boolean) {
        // The id is checked against packId before it becomes part of a file path.
        requireView(packId.matches(id), "Неверная коллекция")
        synchronized(lock) {
            val state = path(repo, id)
            val value = JSONObject(state.readText())
            if (value.optString("stage") == "cancelled") return
            // update changes value in place and writes all of it back, so every stage written
            // keeps the download fields from start.
            fun update(stage: String, message: String) =
                Net.atomic(
                    state,
                    value.put("stage", stage).put("message", message).toString().toByteArray()
                )
            try {
                // Stop requests are checked before verification and again before the import, the
                // two long steps.
                requireView(!stopped(), "Подготовка пакета остановлена")
                update(
                    "verifying",
                    "Проверяю ZIP и сохраняю коллекцию…"
                )
                val file = File(value.getString("path"))
                requireView(
                    file.isFile,
                    "ZIP отсутствует. Повторите загрузку."
                )
                // A ZIP whose hash differs from the one recorded by start is not imported.
                requireView(
                    Net.sha(file) == value.getString("sha256"),
                    "SHA-256 ZIP не совпадает. Обновите список и скачайте ZIP заново."
                )
                requireView(!stopped(), "Подготовка пакета остановлена")
                repo.importZip({ file.inputStream() }, id)
                update(
                    "ready",
                    "Пакет сохранён. Можно выбрать его для работы без интернета."
                )
                // Исходный ZIP больше не нужен.
                manager(repo).remove(value.getLong("download_id"))
            } catch (e: Exception) {
                // Every failure, including a stop request or a hash mismatch, is stored as "error"
                // with a user message before the steps below.
                update("error", UiErrors.message(e))
                // Сбрасываем отметку проверки каталога и перезапускаем обновление.
                repo.putNumber("catalogue_checked", 0)
                Schedule.refresh(repo.context, false)
                // Rethrowing makes CollectionPackageWorker return Result.failure.
                throw e
            }
        }
    }
}
