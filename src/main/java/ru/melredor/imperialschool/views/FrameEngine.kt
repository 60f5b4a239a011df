/*
 * Sets the device wallpaper for each active target from one of three sources: a dynamic manifest,
 * a weather frame, or a catalogue scene. When data is not ready, it records a status instead and
 * asks Schedule for it. Each target is handled under one lock: resolve a file and hash, stop if
 * another app changed the wallpaper, re-read settings and re-resolve the source, then apply
 * through applyWallpapers unless nothing changed. Repository keys hash_N and wallpaper_N, with N
 * being FLAG_SYSTEM or FLAG_LOCK, carry state between runs. Schedule.configure runs once after the
 * loop, but not when the early not-installed return is taken.
 */
package ru.melredor.imperialschool.views

import android.annotation.SuppressLint
import android.app.WallpaperManager
import android.content.Context
import java.io.File

object FrameEngine {
    /**
     * Shared by every call to run, so only one target is processed at a time across overlapping
     * calls in the process.
     */
    private val lock = Any()

    @SuppressLint("MissingPermission")
    fun run(context: Context, requested: String = "both", force: Boolean = false) {
        val store = Repository(context)
        if (!store.installed()) return
        // With "both", every active target is kept; otherwise a target is kept when it equals
        // requested or its own settings list requested among their targets. The synchronized block
        // wraps one target, so each return@synchronized below skips only that target and the loop
        // continues.
        for (target in store.activeTargets().filter { requested == "both" || it == requested || requested in store.targets(store.settings(it)) }) synchronized(lock) {
            val settings = store.settings(target)
            val manual = force || store.manual(settings)
            // force or a stored manual request overrides pause.
            if (settings.paused && !manual) return@synchronized
            try {
                // Only the saved catalogue is used here; without one the scheduler is asked to fetch it.
                val catalogue = store.cachedCatalogue(settings) ?: run {
                    store.status(target, "Нет сохранённого каталога. Получаю данные…", settings.revision)
                    if (store.online(settings)) Schedule.refresh(context, manual)
                    return@synchronized
                }
                val hash: String
                val title: String
                val wallpaper: File
                val dynamic: Boolean
                if (settings.source == "dynamic") {
                    dynamic = true
                    val manifest = Dynamic.collection(catalogue, settings)
                    val downloaded = Dynamic.cached(store, manifest, settings)
                    // A downloaded record is rejected when missing, when its "at" time lies more
                    // than 60,000 ms ahead of the clock, or when valid_until has passed. For
                    // example, at = now + 90 s rejects it, while at = now + 30 s passes.
                    if (downloaded == null || Weather.time(downloaded.optString("at")) > System.currentTimeMillis() + 60_000
                        || Weather.time(downloaded.optString("valid_until")) <= System.currentTimeMillis()) {
                        store.status(target, "Сохранены последние обои. ${Dynamic.message(store, manifest, settings)}", settings.revision)
                        if (Dynamic.due(store, manifest, settings)) Schedule.dynamic(context, manifest, settings, false)
                        return@synchronized
                    }
                    val image = Dynamic.image(downloaded, manifest, settings)
                    wallpaper = Dynamic.path(store, image)
                    hash = image.sha256
                    if (!validImage(wallpaper, image)) {
                        store.status(target, "Текущий динамический кадр ещё не загружен. Сохранены последние обои.", settings.revision)
                        // Zeroes the scope's dynamic_next_ value before asking Schedule to
                        // download the frame.
                        store.putNumber("dynamic_next_${Dynamic.scope(manifest, settings)}", 0L)
                        Schedule.dynamic(context, manifest, settings, false)
                        return@synchronized
                    }
                    title = "${manifest.getString("title")} · ${Dynamic.details(downloaded)}"
                    if (Dynamic.due(store, manifest, settings)) Schedule.dynamic(context, manifest, settings, false)
                } else {
                    dynamic = false
                    if (settings.source == "weather") {
                        val weather = store.weatherCollection(catalogue, settings)
                        val resolved = store.resolveWeather(weather, settings)
                        if (resolved.status != "ready") {
                            store.status(target, "Сохранены последние обои. ${Weather.details(resolved)}", settings.revision)
                            Schedule.weather(context, weather, settings, false)
                            return@synchronized
                        }
                        val currentFrame = Weather.frameFile(weather, settings, resolved)
                        wallpaper = store.weatherPath(currentFrame)
                        if (!validImage(wallpaper, currentFrame)) {
                            // The local weather repair runs only when LocalWeather reports these
                            // settings as active; the download request below runs either way.
                            if (LocalWeather.active(settings)) LocalWeather.repair(store, catalogue, weather, settings)
                            store.status(target, "Текущий кадр ещё не загружен. Сохранены последние обои.", settings.revision)
                            Schedule.weather(context, weather, settings, false)
                            return@synchronized
                        }
                        hash = currentFrame.sha256
                        title = "${resolved.title} · ${Weather.details(resolved)}"
                    } else {
                        val scene = catalogue.choose(settings.collection, settings.mode)
                        // The hash comes from the scene's phone() file, so it is known before the
                        // cached file is looked up.
                        hash = scene.phone().sha256
                        wallpaper = store.cachedScene(scene, settings) ?: run {
                            store.status(target, "Получаю текущий кадр. Сохранены последние обои.", settings.revision)
                            if (store.online(settings)) Schedule.refresh(context, manual)
                            return@synchronized
                        }
                        title = scene.title
                    }
                }
                val manager = WallpaperManager.getInstance(context)
                requireView(manager.isWallpaperSupported && manager.isSetWallpaperAllowed, "Установка обоев недоступна на этом устройстве")
                val active = store.targets(settings)
                // "home" maps to FLAG_SYSTEM (1) and any other target to FLAG_LOCK (2), which also
                // number the stored keys.
                val displays = active.map { if (it == "home") WallpaperManager.FLAG_SYSTEM else WallpaperManager.FLAG_LOCK }
                // wallpaper_1 holds the last home id. When wallpaper_2 is still -1 and the lock
                // screen reports that same id, the lock screen is taken to share it and the id is
                // copied into wallpaper_2.
                val lastId = store.number("wallpaper_1")
                if (store.number("wallpaper_2") == -1L && lastId > 0L && manager.getWallpaperId(WallpaperManager.FLAG_LOCK).toLong() == lastId) {
                    store.putNumber("wallpaper_2", lastId)
                }
                // Only non-manual runs look for outside changes. A display counts as changed when
                // its stored id is non-zero and differs from the id Android reports now.
                val external = if (manual) emptyList() else active.filter {
                    val which = if (it == "home") WallpaperManager.FLAG_SYSTEM else WallpaperManager.FLAG_LOCK
                    store.number("wallpaper_$which") != 0L && store.number("wallpaper_$which") != manager.getWallpaperId(which).toLong()
                }
                // Each changed target is paused with a status, and the whole target is skipped
                // without setting anything.
                if (external.isNotEmpty()) {
                    external.forEach { disabled ->
                        store.setPaused(disabled, true)
                        store.status(disabled, "Обои изменены вне приложения. Автосмена этого экрана приостановлена.")
                    }
                    return@synchronized
                }
                // Settings are read again after resolution; if they or their targets changed
                // meanwhile, the resolved image is dropped.
                if (settings != store.settings(target) || store.targets(settings) != active) return@synchronized
                // The weather frame is resolved again, and the image is set only if it still
                // carries the same hash.
                if (settings.source == "weather") {
                    val currentWeather = store.weatherCollection(catalogue, settings)
                    val currentResolved = store.resolveWeather(currentWeather, settings)
                    if (currentResolved.status != "ready") return@synchronized
                    if (currentResolved.row!!.getJSONObject("file").getString("sha256") != hash) return@synchronized
                }
                // Likewise, a dynamic frame that expired or changed since it was resolved is not
                // applied.
                if (dynamic) {
                    val current = Dynamic.collection(catalogue, settings)
                    val currentDownloaded = Dynamic.cached(store, current, settings) ?: return@synchronized
                    if (Weather.time(currentDownloaded.optString("valid_until")) <= System.currentTimeMillis()) return@synchronized
                    val currentImage = Dynamic.image(currentDownloaded, current, settings)
                    if (currentImage.sha256 != hash) return@synchronized
                }
                // An image that is already shown is not set again; the status below is still updated.
                val unchanged = !manual && displays.all { which ->
                    store.text("hash_$which") == hash && store.number("wallpaper_$which") == manager.getWallpaperId(which).toLong()
                }
                if (!unchanged) {
                    // When ifCurrent returns false, this target gets no status or title update.
                    val accepted = store.ifCurrent(settings, active) { applyWallpapers(manager, wallpaper, store, displays, hash) }
                    if (!accepted) return@synchronized
                }
                // Status, title and manual clearing cover every display target of these settings,
                // not only the loop's target.
                active.forEach {
                    store.clearManual(it, settings.revision)
                    store.status(it, "Обои установлены: $title", settings.revision)
                    store.put("current_title_$it", title)
                }
                // The file names built from both stored hashes are passed as the set to
                // clearOnlineCache.
                store.clearOnlineCache(setOf("${store.text("hash_1")}.jpg", "${store.text("hash_2")}.jpg"))
            } catch (error: Exception) {
                // Any exception becomes a status for this target, using the fallback text when the
                // message is null, and the loop moves on.
                store.status(target, "Сохранены последние обои. ${error.message ?: "Не удалось обновить изображение"}", settings.revision)
            }
        }
        Schedule.configure(context)
    }

    // Sets the image on all requested displays in one call, then records the hash and wallpaper id per display.
    private fun applyWallpapers(
        manager: WallpaperManager,
        file: File,
        store: Repository,
        displays: List<Int>,
        hash: String,
    ) {
        // The home id is read before setting, for the lock-sharing check below.
        val before = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM).toLong()
        // Display flags are OR-ed into one value, e.g. [1, 2] gives 3, which sets home and lock in
        // one call. reduce throws on an empty list. setStream returns 0 when the wallpaper was not
        // set.
        val changed = file.inputStream().use { manager.setStream(it, null, false, displays.reduce { a, b -> a or b }) }
        requireView(changed != 0, "Android не подтвердил установку обоев")
        // If the lock screen still reports the old home id and wallpaper_2 is unset, that id is
        // kept as the lock id.
        if (store.number("wallpaper_2") == -1L && manager.getWallpaperId(WallpaperManager.FLAG_LOCK).toLong() == before) {
            store.putNumber("wallpaper_2", before)
        }
        // These hash and id values are what later runs compare in the unchanged and
        // external-change checks.
        displays.forEach {
            store.put("hash_$it", hash)
            store.putNumber("wallpaper_$it", manager.getWallpaperId(it).toLong())
        }
    }
}
