/*
 * Plans when each wallpaper target, "home" or "lock", next changes frame and refreshes its source,
 * using AlarmManager broadcasts to FrameAlarm and WorkManager jobs. configure is the entry point.
 * For each target it either cancels both alarms or has attempt derive alarm times from the cached
 * catalogue for the selection's source kind, falling back to fixed delays when that fails. It then
 * keeps a periodic catalogue refresh and a 15-minute backup job alive only while some target needs
 * them. now, refresh, dynamic and weather enqueue one-off unique jobs, where KEEP lets a pending
 * job stand unless force asks for REPLACE.
 */
package ru.melredor.imperialschool.views

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

object Schedule {
    /**
     * True only when the active network reports a validated capability; a missing network or
     * missing capabilities give false.
     */
    private fun connected(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }
    /**
     * Below Android 12 (S) exact alarms need no permission check; from S on,
     * canScheduleExactAlarms decides.
     */
    fun exact(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
    /**
     * Each target/kind pair maps to one alarm: the data URI differs per pair, so PendingIntents
     * sharing request code 0 stay distinct and FLAG_UPDATE_CURRENT reuses the pair's own. An at of
     * 0 or less only cancels.
     */
    private fun alarm(context: Context, target: String, kind: String, at: Long) {
        val intent = Intent(context, FrameAlarm::class.java).setAction(kind)
            .setData(Uri.parse("imperial://alarm/$target/$kind")).putExtra("target", target)
        val pending = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val manager = context.getSystemService(AlarmManager::class.java)
        // Cancelling first means a reschedule never leaves a stale alarm behind, and it is what
        // makes the zero case a plain cancel.
        manager.cancel(pending)
        if (at <= 0) return
        // Clamps to at least one second ahead, so a time already past fires at now + 1000 ms.
        val safe = max(System.currentTimeMillis() + 1_000L, at)
        try {
            if (exact(context)) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safe, pending)
            else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safe, pending)
        } catch (e: SecurityException) {
            // If the exact call is refused at runtime, an inexact alarm is set for the same time.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safe, pending)
        }
    }
    /**
     * Any exception, such as a missing cached catalogue, yields false so configure applies its
     * fallback delays.
     */
    private fun attempt(context: Context, target: String, repository: Repository, selection: Selection, now: Long): Boolean = try {
        if (selection.source == "dynamic") {
            val collection = Dynamic.collection(repository.cachedCatalogue(selection) ?: error("Нет каталога"), selection)
            // Dynamic frames change every 15 minutes (900000 ms). Refresh is never sooner than one
            // minute ahead, so a next check that is already due becomes now + 60000.
            alarm(context, target, "frame", now + 900_000L)
            if (connected(context)) alarm(context, target, "refresh",
                maxOf(now + 60_000L, Dynamic.nextCheck(repository, collection, selection)))
            else {
                // When offline, no refresh alarm is kept. The job is queued instead, and its
                // network constraint lets it run once connectivity returns.
                alarm(context, target, "refresh", 0L); dynamic(context, collection, selection, false)
            }
        } else if (selection.source == "weather") {
            val catalogue = repository.cachedCatalogue(selection) ?: error("Нет каталога")
            val collection = repository.weatherCollection(catalogue, selection)
            val plan = repository.resolveWeather(collection, selection, now)
            // The plan's next frame time is used only if it lies ahead; otherwise the frame
            // retries in 15 minutes.
            alarm(context, target, "frame", if (plan.next > now) plan.next else now + 900_000L)
            if (connected(context)) alarm(context, target, "refresh", maxOf(now + 60_000L,
                plan.refresh))
            else {
                alarm(context, target, "refresh", 0L); weather(context, collection, selection, false)
            }
        } else {
            // Other sources change once a day: the frame alarm goes off at the next local midnight
            // in the device zone, and no refresh alarm is kept.
            val current = ZonedDateTime.now()
            val tomorrow = current.toLocalDate().plusDays(1)
            alarm(context, target, "frame", tomorrow.atStartOfDay(current.zone).toInstant().toEpochMilli())
            alarm(context, target, "refresh", 0L)
        }
        true
    } catch (e: Exception) { false }
    fun configure(context: Context, selection: Selection? = null) {
        val repository = Repository(context)
        val work = WorkManager.getInstance(context)
        // Work under this name is always cancelled here and never re-enqueued.
        work.cancelUniqueWork("imperial-wallpapers")
        val active = repository.activeTargets()
        for (target in listOf("home", "lock")) {
            // Inactive or paused targets get both alarms cancelled.
            if (target !in active || repository.settings(target).paused) {
                alarm(context, target, "frame", 0L); alarm(context, target, "refresh", 0L); continue
            }
            val saved = repository.settings(target)
            val now = System.currentTimeMillis()
            if (!attempt(context, target, repository, saved, now)) {
                // When attempt failed, the frame retries in 15 minutes, and online selections also
                // refresh in one minute.
                alarm(context, target, "frame", now + 900_000L)
                if (repository.online(saved)) alarm(context, target, "refresh", now + 60_000L)
            }
        }
        // Only active, unpaused selections that repository.online accepts keep the catalogue job
        // alive.
        val selections = active.map { repository.settings(it) }.filterNot { it.paused || !repository.online(it) }
        if (selections.isNotEmpty()) {
            // The job runs hourly if any such selection is not weather, otherwise every 24 hours.
            // UPDATE changes an existing schedule's period in place.
            val delay = if (selections.any { it.source != "weather" }) 1L else 24L
            work.enqueueUniquePeriodicWork("imperial-catalogue",
                ExistingPeriodicWorkPolicy.UPDATE, PeriodicWorkRequestBuilder<RefreshWorker>(delay, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
        } else work.cancelUniqueWork("imperial-catalogue")
        // The 15-minute WallpaperWorker backup runs while any active target is unpaused. KEEP
        // leaves an existing schedule untouched.
        if (active.any { !repository.settings(it).paused })
            work.enqueueUniquePeriodicWork("imperial-clock-backup", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<WallpaperWorker>(15, TimeUnit.MINUTES).build())
        else work.cancelUniqueWork("imperial-clock-backup")
    }
    /**
     * A forced run first records a manual request. The per-target unique name with REPLACE drops
     * any pending run for that target.
     */
    fun now(context: Context, force: Boolean = true, target: String = "both") {
        if (force) Repository(context).requestManual(target)
        WorkManager.getInstance(context).enqueueUniqueWork("frame-$target", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<WallpaperWorker>().setInputData(Data.Builder()
                .putString("target", target).putBoolean("force", force).build()).build())
    }
    /**
     * Without force, KEEP leaves an already queued refresh in place.
     */
    fun refresh(context: Context, force: Boolean = false) {
        WorkManager.getInstance(context).enqueueUniqueWork("catalogue-refresh",
            if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<RefreshWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(Data.Builder().putBoolean("force", force).build())
                .build())
    }
    fun dynamic(context: Context, descriptor: JSONObject, selection: Selection, force: Boolean = false) {
        // The queue name comes from Dynamic.scope, so selections with the same scope share one
        // job. Retries back off exponentially from 60 seconds.
        val queueName = "dynamic-${Dynamic.scope(descriptor, selection)}"
        WorkManager.getInstance(context).enqueueUniqueWork(queueName, if (force) ExistingWorkPolicy.REPLACE
            else ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<DynamicRefreshWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .setInputData(Data.Builder().putString("collection", Dynamic.descriptor(descriptor).toString())
                    .putString("selection", selection.json().toString()).putBoolean("force", force).build())
                .build())
    }
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun weather(context: Context, collection: JSONObject, selection: Selection, force: Boolean = false) {
        // Works like dynamic, but is keyed by weatherScope and passes the collection JSON
        // unchanged.
        val queueName = "weather-${weatherScope(collection, selection)}"
        WorkManager.getInstance(context).enqueueUniqueWork(queueName, if (force) ExistingWorkPolicy.REPLACE
            else ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<WeatherRefreshWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                .setInputData(Data.Builder().putString("collection", collection.toString())
                    .putString("selection", selection.json().toString()).putBoolean("force", force).build()).build())
    }
}
