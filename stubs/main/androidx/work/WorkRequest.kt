// Stand-in for androidx.work (WorkManager), which no registry here serves; written from this
// app's calls only.
package androidx.work

import java.util.concurrent.TimeUnit

enum class NetworkType { CONNECTED }
enum class BackoffPolicy { EXPONENTIAL, LINEAR }
enum class ExistingWorkPolicy { KEEP, REPLACE }
enum class ExistingPeriodicWorkPolicy { KEEP, UPDATE }

// CONNECTED holds once the active network is validated, as WorkManager checks it on API 26+.
class Constraints private constructor(internal val network: NetworkType?) {
    class Builder {
        private var network: NetworkType? = null
        fun setRequiredNetworkType(type: NetworkType) = apply { network = type }
        fun build() = Constraints(network)
    }
}

abstract class WorkRequest internal constructor(builder: Builder<*, *>) {
    internal val worker = builder.worker
    internal val interval = builder.interval
    internal val input = builder.input
    internal val backoff = builder.backoff
    internal val backoffMillis = builder.backoffMillis
    internal val network = builder.network

    @Suppress("UNCHECKED_CAST")
    abstract class Builder<B : Builder<B, R>, R : WorkRequest> internal constructor(
        internal val worker: Class<out ListenableWorker>,
        internal val interval: Long
    ) {
        internal var input = Data.Builder().build()
        internal var backoff = BackoffPolicy.EXPONENTIAL
        internal var backoffMillis = 30_000L
        internal var network: NetworkType? = null
        fun setInputData(data: Data): B = apply { input = data } as B
        fun setConstraints(constraints: Constraints): B = apply { network = constraints.network } as B
        fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit): B =
            apply { backoff = policy; backoffMillis = unit.toMillis(delay) } as B
        abstract fun build(): R
    }
}

class OneTimeWorkRequest private constructor(builder: Builder) : WorkRequest(builder) {
    class Builder(worker: Class<out ListenableWorker>) :
        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest>(worker, 0) {
        override fun build() = OneTimeWorkRequest(this)
    }
}

class PeriodicWorkRequest private constructor(builder: Builder) : WorkRequest(builder) {
    class Builder(worker: Class<out ListenableWorker>, interval: Long, unit: TimeUnit) :
        WorkRequest.Builder<PeriodicWorkRequest.Builder, PeriodicWorkRequest>(worker, unit.toMillis(interval)) {
        override fun build() = PeriodicWorkRequest(this)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)

inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(interval: Long, unit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, interval, unit)
