/*
 * A WorkManager job that refreshes one weather scope, built from the collection and selection in
 * its input data, with refreshes serialised per scope. Daily and local weather selections go to
 * their own refresh routines. Otherwise the cached forecast pair is resolved and downloaded again
 * when needed, a zip archive is ensured for a matching delivery target, and the current and next
 * ready frame images are fetched. Progress and errors go to the repository key "weather_message_"
 * plus the scope key, and every path that reaches the lock ends by pruning the cache and
 * reconfiguring the schedule.
 */
package ru.melredor.imperialschool.views

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class WeatherRefreshWorker(
  context: Context,
  parameters: WorkerParameters,
) : Worker(context, parameters) {
  override fun doWork(): Result {
    val repository = Repository(applicationContext)
    // Any failure to read or validate the collection ends the work with failure, never retry. A
    // collection whose id equals DailyWeather.ID is replaced rather than validated.
    val collection = try {
      val collectionText = inputData.getString("collection")
        ?: throw IllegalStateException("Collection missing")
      var collection = JSONObject(collectionText)
      if (collection.optString("id") == DailyWeather.ID) {
        collection = DailyWeather.collection()
      } else {
        Weather.validateCollection(collection)
      }
      collection
    } catch (error: Exception) {
      return Result.failure()
    }
    val selectionText = inputData.getString("selection") ?: return Result.failure()
    val selection = Selection.parse(JSONObject(selectionText))
    val key = weatherScope(collection, selection)
    // Force counts only on the first attempt, so retries do not force another download.
    val force = inputData.getBoolean("force", false) && runAttemptCount == 0
    // Refreshes of the same weather scope never run concurrently.
    val lock = locks.getOrPut(key) { Any() }
    // The lock is held for the whole refresh, network fetches included, so a second worker for the
    // same key waits until this one finishes.
    synchronized(lock) {
      try {
        if (DailyWeather.active(selection)) {
          try {
            val frame = DailyWeather.refresh(
              repository,
              selection,
              force,
              { isStopped },
            )
            repository.put("weather_message_" + key, if (frame.status == "ready") "" else Weather.details(frame))
            if (frame.status == "ready") repository.put("weather_verified_api", "1.7")
          } finally {
            // Rescheduling runs even when the refresh throws; that exception then reaches the
            // outer catch and yields a retry.
            Schedule.now(applicationContext, false)
          }
          return Result.success()
        }
        if (LocalWeather.active(selection)) {
          // A missing catalogue throws here, and the outer catch turns that into a deferred
          // message and a retry.
          val catalogue = repository.cachedCatalogue(selection)
            ?: error("Нет каталога")
          try {
            LocalWeather.refresh(repository, catalogue, collection, selection, force)
          } finally {
            Schedule.now(applicationContext, false)
          }
          return Result.success()
        }
        var pair = repository.weatherPair(collection, selection)
        // A failed resolve drops the pair and uses a missing frame that is due now, so the
        // download below is guaranteed.
        val frame = try {
          Weather.resolve(pair, collection, selection, System.currentTimeMillis())
        } catch (error: Exception) {
          pair = null
          WeatherFrame("missing", refresh = System.currentTimeMillis())
        }
        if (force ||
          repository.text("weather_refresh_" + selection.collection) == "1" ||
          pair == null ||
          frame.refresh <= System.currentTimeMillis() ||
          frame.status in listOf("stale", "missing")
        ) {
          repository.put("weather_message_" + key, "Обновляю прогноз…")
          pair = repository.refreshWeatherPair(collection, selection, { isStopped }) { path ->
            JSONObject(
              String(
                Net.json(SITE + path + "?v=" + System.currentTimeMillis(), 5000000L),
                Charsets.UTF_8,
              ),
            )
          }
          // A null result returns before the refresh flag is cleared, so the next run downloads
          // again.
          if (pair == null) return Result.success()
          repository.put("weather_refresh_" + selection.collection, "")
        }
        val catalogue = repository.cachedCatalogue(selection)
        // An active, unpaused zip delivery target for the same weather source and format.
        val zipSelection = repository.activeTargets()
          .map { repository.settings(it) }
          .firstOrNull {
            !it.paused &&
              it.source == "weather" &&
              it.collection == selection.collection &&
              it.weatherSource == selection.weatherSource &&
              Weather.format(collection, it) == Weather.format(collection, selection) &&
              it.weatherDelivery == "zip"
          }
        // The pair cannot be null here, because a null pair always takes the download branch,
        // which returns early on null.
        val version = Weather.packageVersion(pair!!.getJSONObject("forecast"))
        var zipFailed = false
        // The archive is built only when a catalogue is cached, a matching target exists and the
        // forecast yields a package version.
        if (catalogue != null && zipSelection != null && version != null) {
          try {
            Archive.ensure(repository, catalogue, collection, zipSelection, version, force)
          } catch (error: Exception) {
            repository.put("weather_message_" + key, "ZIP: " + error.message)
            zipFailed = true
            repository.putNumber("catalogue_checked", 0L)
            Schedule.refresh(applicationContext, false)
          }
        }
        val current = Weather.resolve(pair, collection, selection, System.currentTimeMillis())
        if (current.status == "ready") {
          val file = Weather.file(current.row!!.getJSONObject("file"), collection, Weather.format(collection, selection))
          // Keeps a "ZIP:" error visible instead of overwriting it with progress text.
          if (!zipFailed) repository.put("weather_message_" + key, "Загружаю текущий кадр…")
          fetchImage(file, repository.weatherPath(file))
          repository.put("weather_verified_api", "1.7")
          if (isStopped) return Result.success()
          // Clears the message only when no zip error was recorded during this run.
          if (!repository.text("weather_message_" + key).startsWith("ZIP:")) {
            repository.put("weather_message_" + key, "")
          }
          Schedule.now(applicationContext, false)
          // Prefetch the next ready interval that is not yet valid.
          val next = pair.getJSONObject("forecast").getJSONArray("intervals").objects()
            .firstOrNull {
              it.optString("status") == "ready" &&
                Weather.time(it.optString("valid_from")) > System.currentTimeMillis()
            }
          if (next != null && !isStopped) {
            val nextFile = Weather.file(next.getJSONObject("file"), collection, Weather.format(collection, selection))
            fetchImage(nextFile, repository.weatherPath(nextFile))
          }
          return Result.success()
        }
        repository.put("weather_message_" + key, Weather.details(current))
        Schedule.now(applicationContext, false)
        // Only stale or missing frames are retried. Other non-ready statuses succeed once their
        // details are stored.
        return if (current.status in listOf("stale", "missing")) Result.retry() else Result.success()
      } catch (error: Exception) {
        if (error is PublishedAssetChanged) {
          // Sets the per-collection flag so the next run downloads regardless of refresh time or
          // status.
          repository.put("weather_refresh_" + selection.collection, "1")
          repository.putNumber("catalogue_checked", 0L)
          Schedule.refresh(applicationContext, false)
        }
        repository.put("weather_message_" + key, "Обновление отложено: ${UiErrors.message(error)}")
        return Result.retry()
      } finally {
        // Runs after every return inside the lock, including the successful ones.
        WeatherCache.prune(repository)
        Schedule.configure(applicationContext)
      }
    }
  }

  companion object {
    /**
     * One lock object per scope key, shared by all worker instances in the process.
     */
    private val locks = ConcurrentHashMap<String, Any>()
  }
}
