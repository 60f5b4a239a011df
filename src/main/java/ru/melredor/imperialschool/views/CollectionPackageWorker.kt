/*
 * Runs CollectionDownloads.unpack in the background for the collection id given as input data,
 * turning any exception into a failed result.
 */
package ru.melredor.imperialschool.views

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class CollectionPackageWorker(
    context: Context,
    parameters: WorkerParameters
) : Worker(context, parameters) {
    override fun doWork(): Result {
        return try {
            CollectionDownloads.unpack(
                Repository(applicationContext),
                inputData.getString("collection").orEmpty(),
                { isStopped }
            )
            Result.success()
        } catch (_: Exception) {
            Result.failure()
        }
    }
}
