/*
 * Handles two alarm actions for a home or lock target. "refresh" reschedules by the target's
 * source unless it is paused: a dynamic or weather collection built from the cached catalogue, or
 * else the plain refresh schedule. "frame" runs the frame engine on a worker thread under a wake
 * lock.
 */
package ru.melredor.imperialschool.views

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

class FrameAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val target = intent.getStringExtra("target").orEmpty()
        // Any other target, including a missing extra, is ignored.
        if (target !in listOf("home", "lock")) return
        if (intent.action == "refresh") {
            val repo = Repository(context)
            val settings = repo.settings(target)
            if (settings.paused) return
            try {
                if (settings.source == "dynamic") {
                    // error throws, so a missing cached catalogue lands in the catch and falls
                    // back to Schedule.refresh.
                    val catalogue = repo.cachedCatalogue(settings) ?: error("Нет каталога")
                    Schedule.dynamic(context, Dynamic.collection(catalogue, settings), settings)
                } else if (settings.source == "weather") {
                    val catalogue = repo.cachedCatalogue(settings) ?: error("Нет каталога")
                    Schedule.weather(context, repo.weatherCollection(catalogue, settings), settings)
                } else Schedule.refresh(context)
            } catch (e: Exception) {
                // On any failure fall back to the regular refresh schedule
                Schedule.refresh(context)
            }
        } else if (intent.action == "frame") {
            // goAsync keeps the broadcast pending until finish runs in the finally block.
            val pending = goAsync()
            Thread {
                val lock = context.getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ImperialViews:frame")
                try {
                    // The lock expires after 9500 ms even if it is never released.
                    lock.acquire(9500)
                    FrameEngine.run(context, target, false)
                } catch (e: Exception) {
                    Repository(context).status(target, "Сохранены последние обои. ${e.message ?: "Обновление отложено"}")
                } finally {
                    // isHeld skips releasing a lock that has already timed out.
                    if (lock.isHeld) lock.release()
                    pending.finish()
                }
            }.start()
        }
    }
}
