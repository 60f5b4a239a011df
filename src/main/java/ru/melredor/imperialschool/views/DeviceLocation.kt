/*
 * Gets one device location for a caller, either from a recent cached fix or by asking every
 * enabled provider except "passive" for live updates. The result arrives through the success or
 * failure callback. On failure, the callback gets a user-facing message that suggests choosing a
 * city by hand. start and cancel share the listener and timeout fields. start first cancels any
 * earlier request. A listener or timeout that no longer matches the stored listener ignores its
 * own callback.
 */
package ru.melredor.imperialschool.views

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class DeviceLocation(
    private val context: Context,
    private val handler: Handler = Handler(Looper.getMainLooper()),
) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private var listener: LocationListener? = null
    private var timeout: Runnable? = null

    /**
     * The checks run in order: permission, enabled providers, newest usable cached fix, then live
     * updates with a 25-second limit.
     */
    fun start(success: (Location) -> Unit, failure: (String) -> Unit) {
        cancel()
        if (!permitted(context)) {
            failure("Разрешите доступ к местоположению или выберите город вручную.")
            return
        }

        val providers =
            manager.getProviders(true).filter { provider -> provider != "passive" }
        if (providers.isEmpty()) {
            failure("Геолокация выключена. Включите её в настройках Android или выберите город вручную.")
            return
        }

        // A provider that throws SecurityException is skipped. Among the usable cached fixes, the
        // one with the largest elapsed-realtime timestamp wins, so a 2-minute-old fix beats a
        // 5-minute-old one.
        val fresh =
            providers.mapNotNull { provider ->
                try {
                    manager.getLastKnownLocation(provider)
                } catch (_: SecurityException) {
                    null
                }
            }.filter { location -> usable(location) }.maxByOrNull(Location::getElapsedRealtimeNanos)
        if (fresh != null) {
            success(fresh)
            return
        }

        val requestListener =
            object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // The identity check drops late callbacks from a listener that cancel or a
                    // newer start has replaced. Unusable fixes are ignored while waiting.
                    if (listener !== this || !usable(location)) return
                    // cancel runs before success, so this request's updates and timeout are
                    // already cleared if the callback calls start again.
                    cancel()
                    success(location)
                }

                @Deprecated("Android compatibility")
                override fun onStatusChanged(
                    provider: String?,
                    status: Int,
                    extras: Bundle?,
                ) = Unit

                override fun onProviderEnabled(provider: String) = Unit

                override fun onProviderDisabled(provider: String) = Unit
            }
        listener = requestListener
        // Counts the providers that accepted the request. Each one asks for updates every 1000 ms
        // with no distance threshold, delivered on the main looper.
        val requested =
            providers.count { provider ->
                try {
                    manager.requestLocationUpdates(
                        provider,
                        1_000,
                        0f,
                        requestListener,
                        Looper.getMainLooper(),
                    )
                    true
                } catch (_: SecurityException) {
                    false
                } catch (_: IllegalArgumentException) {
                    false
                }
            }
        if (requested == 0) {
            cancel()
            failure("Не удалось получить координаты. Проверьте разрешение и геолокацию Android или выберите город вручную.")
            return
        }

        val limit =
            Runnable {
                // This is the same identity guard as the listener, so a timeout that fires after a
                // success or a restart does nothing.
                if (listener !== requestListener) return@Runnable
                cancel()
                failure("Не удалось определить местоположение за 25 секунд. Повторите попытку или выберите город вручную.")
            }
        handler.postDelayed(limit, 25_000)
        timeout = limit
    }

    /**
     * With nothing active, this only resets fields that are already null, so repeated calls are
     * harmless.
     */
    fun cancel() {
        listener?.let { current ->
            try {
                manager.removeUpdates(current)
            } catch (_: SecurityException) {
            }
        }
        listener = null
        timeout?.let(handler::removeCallbacks)
        timeout = null
    }

    companion object {
        /**
         * Either coarse or fine permission is enough.
         */
        fun permitted(context: Context): Boolean {
            return listOf(
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            ).any { permission ->
                context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            }
        }

        /**
         * Accepts a fix only if its coordinates are finite and in range, its accuracy is reported
         * and lies between 0 and 25,000 m, and its age is 0 to 10 minutes. For example, an
         * 11-minute-old fix, a fix with a future timestamp, or a fix with 30,000 m accuracy fails.
         */
        fun usable(
            location: Location,
            nowNanos: Long = SystemClock.elapsedRealtimeNanos(),
        ): Boolean {
            val age = nowNanos - location.elapsedRealtimeNanos
            return location.latitude.isFinite() && location.latitude in -90.0..90.0 &&
                location.longitude.isFinite() && location.longitude in -180.0..180.0 &&
                location.hasAccuracy() && location.accuracy.isFinite() && location.accuracy in 0f..25_000f &&
                age in 0..10L * 60 * 1_000_000_000
        }
    }
}
