/*
 * Builds a one-line Russian status for a download job's JSON, prefixed "ZIP: ", chosen by stage
 * and, while downloading, by transfer status, received bytes and the network policy; missing keys
 * read as zero or empty, so an empty object gives the not-started text.
 */
package ru.melredor.imperialschool.views

import android.app.DownloadManager
import java.util.Locale

import org.json.JSONObject

object ZipStatus {
    private fun formatMegabytes(bytes: Long): String {
        // Negative counts clamp to zero; 1,572,864 bytes gives 1.5, printed as "1,5" under the
        // Russian locale.
        val megabytes = bytes.coerceAtLeast(0L) / 1_048_576.0
        return "%.1f".format(Locale("ru"), megabytes)
    }

    fun describe(job: JSONObject, policy: String): String {
        val received = job.optLong("received").coerceAtLeast(0L)
        val total = job.optLong("total")
        val packageMessage = job.optString("message")
        val text = when (job.optString("stage")) {
            "downloading" -> {
                // A paused transfer prefers the job's own message, otherwise a wait hint chosen by
                // policy.
                if (job.optInt("transfer_status") == DownloadManager.STATUS_PAUSED) {
                    packageMessage.ifBlank {
                        if (policy == "wifi") "ожидание Wi-Fi" else "ожидание сети"
                    }
                } else if (job.optInt("transfer_status") == DownloadManager.STATUS_RUNNING || received > 0L) {
                    // For received 50 and total 200 this shows 25%; a total of zero or less skips
                    // the division.
                    if (total > 0L) {
                        "скачивается ${(received * 100 / total).coerceIn(0, 100)}% · ${formatMegabytes(received)} / ${formatMegabytes(total)} МБ"
                    } else {
                        "скачивается · ${formatMegabytes(received)} МБ · размер уточняется"
                    }
                } else {
                    // No running status and no bytes yet means the job is still queued.
                    if (policy == "wifi") "в очереди · только Wi-Fi" else "в очереди · Wi-Fi и мобильная сеть"
                }
            }
            "downloaded" -> "загрузка завершена · проверяю архив…"
            "verifying" -> "загрузка завершена · проверяю архив…"
            "unpacking" -> "сохраняю кадры · ${job.optInt("completed")} / ${job.optInt("count")}"
            "ready" -> "готов · скачан и проверен"
            "outdated" -> "доступна новая версия · скачайте обновление"
            "cancelled" -> "загрузка отменена · можно повторить"
            "error" -> "ошибка · ${packageMessage.ifBlank { "не удалось скачать архив. Повторите загрузку." }}"
            else -> "загрузка не начата"
        }
        return "ZIP: $text"
    }
}
