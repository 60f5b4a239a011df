/*
 * Stores the ZIP download network policy and moves unfinished DownloadManager downloads onto it.
 * select checks and saves the policy, then resumeLegacy reads the JSON state files in two folders
 * under repo.root. Each file still marked "downloading" under another policy has its old download
 * removed and its partial file deleted, then is enqueued again with the new network limits, and
 * the state file is rewritten with the new id. Errors are collected per file, saved under
 * "download_migration_error" and returned in Migration, which message turns into text for the
 * user.
 */
package ru.melredor.imperialschool.views

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import java.io.File
import org.json.JSONObject

object DownloadRequests {
    data class Migration(val restarted: Int = 0, val errors: List<String> = emptyList())

    /**
     * A missing or stored unknown value falls back to "any", so callers only ever get "wifi" or
     * "any".
     */
    fun policy(repo: Repository) = repo.text("download_network", "any").let { if (it in listOf("wifi", "any")) it else "any" }
    // -1 allows every network type
    fun allowNetworks(request: DownloadManager.Request, policy: String = "any") = request
        .setAllowedNetworkTypes(if (policy == "wifi") DownloadManager.Request.NETWORK_WIFI else -1)
        .setAllowedOverMetered(policy != "wifi")
        .setAllowedOverRoaming(policy != "wifi")

    /**
     * The policy is saved before the migration runs, so it stays set even when restarting
     * downloads fails; message reports that case.
     */
    fun select(repo: Repository, policy: String): Migration {
        requireView(policy in listOf("wifi", "any"), "Неверная сеть загрузки")
        repo.put("download_network", policy)
        return resumeLegacy(repo)
    }

    fun resumeLegacy(repo: Repository): Migration {
        val errors = mutableListOf<String>(); var restarted = 0
        repo.put("download_migration_error", ""); val active = policy(repo)
        val manager = repo.context.getSystemService(DownloadManager::class.java)
        listOf("downloads", "collection-downloads").forEach { folder ->
            File(repo.root, folder).listFiles()?.filter { it.extension == "json" }?.forEach { file ->
                var restart = false; var saved: JSONObject? = null
                try {
                    val state = JSONObject(file.readText()).also { saved = it }
                    if (state.optString("stage") != "downloading") return@forEach
                    // A download already on the active policy is not restarted; only a stale
                    // network_error is cleared from its file.
                    if (state.optString("network_policy") == active) {
                        val olderError = state.optString("network_error")
                        if (olderError.isNotBlank()) {
                            state.remove("network_error")
                            Net.atomic(file, state.toString().toByteArray())
                        }
                        return@forEach
                    }
                    val downloadId = state.getLong("download_id")
                    // An id the manager no longer knows gives status 0 and a null cursor gives
                    // null, so neither counts as successful and the download is restarted.
                    val status = manager.query(DownloadManager.Query().setFilterById(downloadId))?.use {
                        if (!it.moveToFirst()) 0
                        else it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    }
                    if (status == DownloadManager.STATUS_SUCCESSFUL) return@forEach
                    // Archive fields come from a nested "archive" object when present, else from
                    // the state object itself.
                    val archive = state.optJSONObject("archive") ?: state
                    val path = archive.getString("url")
                    requireView(Regex("downloads/[a-zA-Z0-9._-]+\\.zip").matches(path), "Неверный адрес ZIP")
                    val target = File(state.getString("path"))
                    val root = repo.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: error("Хранилище недоступно")
                    // The target must sit directly in the app's external Downloads folder:
                    // "Download/a.zip" passes, "Download/sub/a.zip" fails.
                    requireView(target.canonicalFile.parentFile == File(root, ".").canonicalFile, "Повреждены сведения о загрузке. Скачайте ZIP заново.")
                    val sha = archive.getString("sha256")
                    requireView(Regex("[a-f0-9]{64}").matches(sha), "Повреждены сведения о ZIP")
                    // restart becomes true only after the old download is removed, so the catch
                    // block marks the stage "error" only when the old download was cancelled.
                    manager.remove(downloadId); restart = true; target.delete()
                    val request = DownloadManager.Request(Uri.parse("https://downloads.example/assets/arcade/views/$path?v=$sha"))
                        .let { allowNetworks(it, active) }
                        .setTitle("Обои · ZIP коллекции").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationUri(Uri.fromFile(target))
                    val newId = manager.enqueue(request)
                    state.put("download_id", newId).put("network_policy", active)
                        .put("message", "ZIP добавлен в очередь с выбранной сетью.").put("network_error", "")
                    // restarted counts only files whose new state was written.
                    Net.atomic(file, state.toString().toByteArray()); restarted++
                } catch (exception: Exception) { val message = UiErrors.message(exception); errors.add(message)
                    // saved stays null when the file can't be read or parsed, so nothing is
                    // written back; a failure while writing the error is ignored.
                    saved?.apply { put("network_error", message)
                        if (restart) put("stage", "error").put("message", "Не удалось перезапустить ZIP. $message") }
                        ?.let { try { Net.atomic(file, it.toString().toByteArray()) } catch (_: Exception) {} }
                }
            }
        }
        repo.put("download_migration_error", errors.joinToString("\n")); return Migration(restarted, errors)
    }

    /**
     * Repeated error texts are shown once.
     */
    fun message(policy: String, result: Migration) = if (result.errors.isNotEmpty()) {
        "Настройка сети сохранена, но переключить загрузку ZIP не удалось. ${result.errors.distinct().joinToString(" ")} Повторите загрузку."
    } else if (policy == "wifi") "ZIP: выбрана только сеть Wi-Fi."
    else "ZIP: разрешены Wi-Fi и мобильная сеть."
}
