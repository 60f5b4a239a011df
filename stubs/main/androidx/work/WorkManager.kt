// Stand-in for androidx.work (WorkManager), which no registry here serves; written from this
// app's calls only. Work runs in this process on a small thread pool and is not persisted.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class WorkManager private constructor(private val context: Context) {
    // Threads start with the first run; close() lets them end.
    private val executor = ScheduledThreadPoolExecutor(4) { Thread(it, "work-manager").apply { isDaemon = true } }
    private val jobs = HashMap<String, Job>()
    private var closed = false

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) =
        enqueue(name, policy == ExistingWorkPolicy.KEEP, request)

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        // UPDATE keeps a running worker and the schedule's start, and takes the new request.
        if (policy == ExistingPeriodicWorkPolicy.UPDATE) synchronized(this) { jobs[name]?.let { it.update(request); return } }
        enqueue(name, policy == ExistingPeriodicWorkPolicy.KEEP, request)
    }

    @Synchronized
    fun cancelUniqueWork(name: String) {
        jobs.remove(name)?.stop()
    }

    // KEEP leaves queued or running work alone; otherwise the old work is stopped and replaced.
    @Synchronized
    private fun enqueue(name: String, keep: Boolean, request: WorkRequest) {
        if (closed || keep && name in jobs) return
        jobs.put(name, Job(name, request).apply { schedule(0, 0) })?.stop()
    }

    @Synchronized
    private fun close() {
        closed = true
        jobs.values.forEach { it.stop() }
        jobs.clear()
        executor.shutdown()
    }

    private inner class Job(val name: String, var request: WorkRequest) {
        var future: Future<*>? = null
        var worker: ListenableWorker? = null
        var attempt = 0
        var started = 0L
        var stopped = false

        fun schedule(delay: Long, attempt: Int) {
            this.attempt = attempt
            future = executor.schedule({ run(attempt) }, delay, TimeUnit.MILLISECONDS)
        }

        fun update(request: WorkRequest) {
            this.request = request
            // A waiting periodic run moves to the new interval, counted from the last start.
            if (worker == null && attempt == 0 && future?.cancel(false) == true)
                schedule(maxOf(0, started + request.interval - System.currentTimeMillis()), 0)
        }

        fun stop() {
            stopped = true
            future?.cancel(false)
            worker?.isStopped = true
        }

        private fun run(attempt: Int) {
            val work = synchronized(this@WorkManager) {
                if (stopped) return
                // Work that needs a connection waits for a validated network, checked every second.
                if (request.network == NetworkType.CONNECTED && !validated()) return schedule(1_000, attempt)
                started = System.currentTimeMillis()
                runCatching {
                    request.worker.getConstructor(Context::class.java, WorkerParameters::class.java)
                        .newInstance(context, WorkerParameters(request.input, attempt)) as Worker
                }.getOrNull().also { worker = it }
            }
            // A worker that cannot be made or throws counts as failed.
            val retry = runCatching { work!!.doWork().retry }.getOrDefault(false)
            synchronized(this@WorkManager) {
                worker = null
                if (stopped) return
                if (retry) {
                    val factor = if (request.backoff == BackoffPolicy.LINEAR) attempt + 1L else 1L shl minOf(attempt, 20)
                    schedule(request.backoffMillis * factor, attempt + 1)
                } else if (request.interval > 0) {
                    schedule(maxOf(0, started + request.interval - System.currentTimeMillis()), 0)
                } else jobs.remove(name, this)
            }
        }
    }

    private fun validated() = context.getSystemService(ConnectivityManager::class.java).let {
        it.getNetworkCapabilities(it.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }

    companion object {
        private var current: WorkManager? = null
        private val retired = Collections.newSetFromMap(WeakHashMap<Context, Boolean>())

        // One instance per application. A new application (a new test under Robolectric) stops
        // the previous one's work; late calls from that application get a manager that ignores
        // them.
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val application = context.applicationContext
            current?.let { if (it.context === application) return it }
            if (application in retired) return WorkManager(application).apply { closed = true }
            current?.let { retired += it.context; it.close() }
            return WorkManager(application).also { current = it }
        }
    }
}
