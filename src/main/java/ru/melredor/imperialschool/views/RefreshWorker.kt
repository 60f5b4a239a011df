/*
 * Runs the background refresh. It keeps the screens that should update and reloads the catalogue
 * when forced, stale, or when the stored check time lies in the future. It then announces new
 * collections and updates each screen according to its source. A failure on one screen only
 * records a status message for that screen. A catalogue failure records the message on every
 * screen and returns retry. Weather cache pruning and rescheduling run in finally, whatever the
 * outcome.
 */
package ru.melredor.imperialschool.views

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import org.json.JSONObject

class RefreshWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        val repository = Repository(applicationContext)
        // A paused selection stays only if repository.manual accepts it, and every remaining
        // selection must also pass online.
        val visibleTargets = repository.activeTargets()
            .map(repository::settings)
            .filterNot { it.paused && !repository.manual(it) }
            .filter(repository::online)
        if (visibleTargets.isEmpty()) return Result.success()
        // Because && binds tighter than ||, the force flag counts only on the first attempt, so
        // retries reuse the cache; a catalogue_checked of zero forces a reload on its own.
        val force = inputData.getBoolean("force", false) && runAttemptCount == 0 ||
            repository.number("catalogue_checked") == 0L
        // Weather-only targets refresh the catalogue daily, others hourly.
        val maximumAge = if (visibleTargets.any { it.source != "weather" }) 3_600_000 else 86_400_000
        return try {
            val listed = repository.catalogue(
                Selection("online"),
                force || System.currentTimeMillis() < repository.number("catalogue_checked") ||
                    System.currentTimeMillis() - repository.number("catalogue_checked") >= maximumAge
            )
            val newCollections = CollectionNotices.observe(repository, listed)
            if (visibleTargets.any { it.notifyCollections } && newCollections.isNotEmpty())
                Notices.send(applicationContext, 1, "Новые обои для телефона", newCollections.joinToString(", ") { it.title })
            visibleTargets.forEach { selection ->
                try {
                    if (selection.source == "dynamic") Schedule.dynamic(
                        applicationContext,
                        Dynamic.collection(listed, selection),
                        selection,
                        force
                    )
                    else if (selection.source == "weather") Schedule.weather(
                        applicationContext,
                        repository.weatherCollection(listed, selection),
                        selection,
                        force
                    )
                    else repository.image(listed.choose(selection.collection, selection.mode), selection)
                } catch (error: Exception) {
                    repository.status(
                        selection.target,
                        "Сохранены последние обои. ${error.message}"
                    )
                }
            }
            try {
                AppRelease.check(applicationContext, repository)
            } catch (error: Exception) {
                // A failed release check must not fail the wallpaper refresh.
            }
            Schedule.now(applicationContext, false)
            Result.success()
        } catch (error: Exception) {
            visibleTargets.forEach { repository.status(it.target, "Сохранены последние обои. ${UiErrors.message(error)}") }
            Result.retry()
        } finally {
            WeatherCache.prune(repository)
            Schedule.configure(applicationContext)
        }
    }
}

/**
 * Reads the catalogue without a network call: catalogue.json for online selections, local()
 * otherwise. A missing file or any parse error yields null.
 */
fun Repository.cachedCatalogue(s: Selection): Catalogue? = try {
    if (online(s)) File(root, "catalogue.json").takeIf(File::isFile)?.readText()?.let { Catalogue.parse(JSONObject(it)) }
    else local()
} catch (error: Exception) {
    null
}
