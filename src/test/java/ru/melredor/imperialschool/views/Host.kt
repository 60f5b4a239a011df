package ru.melredor.imperialschool.views

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.net.URL
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.StubServer

/** What the tests share: the stub server, waiting for background work, and DownloadManager's part. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The stub server, and a validated network as a phone online has (Robolectric's isn't). */
    fun server() { StubServer.start(); network(validated = true) }

    fun network(validated: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { if (validated) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
    }

    /** Runs the main looper until check holds; workers and the screen's calls run on real threads. */
    fun until(seconds: Int = 30, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(50)
        }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(root: View) = views(root).filterIsInstance<TextView>().joinToString("\n") { it.text }

    /** Selects the spinner row with this label. */
    fun pick(root: View, label: String) {
        val spinner = views(root).filterIsInstance<Spinner>().first { s -> (0 until s.count).any { s.adapter.getItem(it) == label } }
        spinner.setSelection((0 until spinner.count).first { spinner.adapter.getItem(it) == label })
    }

    fun click(root: View, label: String) {
        val view = views(root).filterIsInstance<TextView>().first { it.text.startsWith(label) }
        check(view.isEnabled) { "$label is disabled" }
        view.performClick()
    }

    /**
     * DownloadManager's part under Robolectric: fetch each pending request to its destination,
     * mark it successful and send ACTION_DOWNLOAD_COMPLETE; the app's receiver does the rest.
     */
    fun deliverDownloads(): Int {
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        var delivered = 0
        for (id in 0L until 200L) {
            val request = manager.getRequest(id) ?: continue
            val shadow = shadowOf(request)
            if (shadow.status != 0) continue
            val bytes = URL(shadow.uri.toString()).readBytes()
            File(shadow.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            shadow.status = DownloadManager.STATUS_SUCCESSFUL
            shadow.totalSize = bytes.size.toLong()
            shadow.bytesSoFar = bytes.size.toLong()
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            delivered++
        }
        shadowOf(Looper.getMainLooper()).idle()
        return delivered
    }
}
