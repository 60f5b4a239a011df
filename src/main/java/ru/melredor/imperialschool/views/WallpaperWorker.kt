package ru.melredor.imperialschool.views

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class WallpaperWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        // The periodic backup carries no input and checks every screen.
        FrameEngine.run(applicationContext, inputData.getString("target") ?: "both", inputData.getBoolean("force", false))
        return Result.success()
    }
}
