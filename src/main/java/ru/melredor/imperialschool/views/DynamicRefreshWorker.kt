/*
 * WorkManager worker that checks the collection and selection passed in its input, then runs
 * Dynamic.refresh. The checked flag separates bad input, which fails for good, from later errors,
 * which retry. The finally block calls Schedule.configure on success, failure and retry alike.
 */
package ru.melredor.imperialschool.views

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject

class DynamicRefreshWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        val repo = Repository(applicationContext)
        var checked = false
        return try {
            // Missing or invalid input cannot improve on retry, so it fails for good. Any other
            // exception retries.
            val collection = inputData.getString("collection")?.let(::JSONObject) ?: return Result.failure()
            Dynamic.validateCollection(collection)
            val selection = inputData.getString("selection")?.let { Selection.parse(JSONObject(it)) } ?: return Result.failure()
            requireView(selection.source == "dynamic" && selection.collection == collection.getString("id"), "Неверные настройки динамической темы")
            checked = true
            // force is honoured only on the first attempt, so retries never force a refresh.
            Dynamic.refresh(repo, collection, selection, inputData.getBoolean("force", false) && runAttemptCount == 0, stopped = { isStopped })
            Schedule.now(applicationContext, false)
            Result.success()
        } catch (_: Exception) {
            if (checked) Result.retry() else Result.failure()
        } finally {
            Schedule.configure(applicationContext)
        }
    }
}
