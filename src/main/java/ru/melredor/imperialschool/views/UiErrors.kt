/*
 * Turns failures into Russian messages for the user. message walks an exception's cause chain and
 * returns the text of the first category that matches, in a fixed priority order. If nothing
 * matches, it shows the error's own message when that message has Cyrillic, or else a generic
 * text. download maps DownloadManager failure reason codes in the same way.
 */
package ru.melredor.imperialschool.views

import android.app.DownloadManager
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import org.json.JSONException

object UiErrors {

/** Преобразует исключение в русское сообщение для пользователя. */

fun message(error: Throwable): String {

    // The error itself is the first entry, and at most 8 links are taken, so a long or looping
    // cause chain still ends.
    val chain = generateSequence(error) { it.cause }.take(8).toList()

    // Messages from every link are joined, with null ones skipped, so that the text check below
    // sees the whole chain and not only the outer error.
    val all = chain.mapNotNull { it.message }.joinToString(" ")

    // Order sets priority: a chain holding both a ConnectException and a SocketTimeoutException
    // reports the connection message.
    if (chain.any { it is UnknownHostException || it is ConnectException || it is NoRouteToHostException })

        return "Нет соединения с сервером. Проверьте интернет и повторите попытку."

    if (chain.any { it is SocketTimeoutException })

        return "Сервер не ответил вовремя. Повторите попытку."

    // Lack of space is found only by case-insensitive text, since no exception type is checked for
    // it.
    if (all.contains("ENOSPC", true) || all.contains("No space left", true))

        return "Недостаточно свободного места. Освободите память и повторите загрузку."

    if (chain.any { it is SSLException })

        return "Не удалось установить защищённое соединение. Проверьте дату и время устройства."

    if (chain.any { it is SecurityException })

        return "Android запретил действие. Проверьте разрешения приложения."

    if (chain.any { it is JsonTransferException })

        // The message of the outermost JsonTransferException is used as is, and this check runs
        // before the generic JSONException one.
        return chain.filterIsInstance<JsonTransferException>().first().message!!

    if (chain.any { it is JSONException })

        return "Не удалось прочитать данные. Обновите список или повторно скачайте пакет."

    if (chain.any { it is InterruptedException || it is CancellationException })

        return "Операция остановлена. Можно повторить её."

    // Сообщение с кириллицей уже понятно пользователю и показывается как есть
    return error.message?.takeIf { it.any { ch -> ch in 'А'..'я' || ch == 'ё' || ch == 'Ё' } }
        ?: "Не удалось выполнить действие. Повторите попытку."

}
/** Русская причина неуспеха загрузки DownloadManager. */

fun download(reason: Int): String =

    when (reason) {

        // Named DownloadManager reasons come first; other codes in 400..599 are reported as an
        // HTTP status, and anything else is shown with its raw code.
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Недостаточно свободного места для ZIP. Освободите память и повторите загрузку."

        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "Хранилище недоступно. Проверьте память устройства и повторите загрузку."

        DownloadManager.ERROR_CANNOT_RESUME -> "Не удалось продолжить загрузку. Скачайте ZIP заново."

        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "Временный файл уже существует. Повторите загрузку."

        1010 -> "Android заблокировал загрузку. Проверьте ограничения трафика приложения."

        in 400..599 -> "Сервер вернул HTTP $reason. Обновите список и повторите загрузку."

        else -> "Загрузка прервана (код $reason). Проверьте интернет и повторите загрузку."

    }
}
