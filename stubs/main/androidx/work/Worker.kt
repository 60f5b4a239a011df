// Stand-in for androidx.work (WorkManager), which no registry here serves; written from this
// app's calls only.
package androidx.work

import android.content.Context

class WorkerParameters(val inputData: Data, val runAttemptCount: Int)

abstract class ListenableWorker(context: Context, parameters: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val inputData = parameters.inputData
    val runAttemptCount = parameters.runAttemptCount

    // Set by WorkManager when the work is replaced or cancelled.
    @Volatile
    var isStopped = false
        internal set

    // Success and failure both end the work; retry runs it again after the backoff delay.
    class Result private constructor(internal val retry: Boolean) {
        companion object {
            @JvmStatic fun success() = Result(false)
            @JvmStatic fun failure() = Result(false)
            @JvmStatic fun retry() = Result(true)
        }
    }
}

abstract class Worker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {
    abstract fun doWork(): Result
}

class Data internal constructor(private val values: Map<String, Any?>) {
    fun getString(key: String) = values[key] as? String
    fun getBoolean(key: String, defaultValue: Boolean) = values[key] as? Boolean ?: defaultValue

    class Builder {
        private val values = HashMap<String, Any?>()
        fun putString(key: String, value: String?) = apply { values[key] = value }
        fun putBoolean(key: String, value: Boolean) = apply { values[key] = value }
        fun build() = Data(HashMap(values))
    }
}

fun workDataOf(vararg pairs: Pair<String, Any?>) = Data(mapOf(*pairs))
