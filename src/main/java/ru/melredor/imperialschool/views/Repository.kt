/*
 * Keeps wallpaper settings in SharedPreferences and collection data in files under filesDir/views.
 * Settings methods run migrate() under prefsLock, read the home and lock profiles as JSON and
 * write them back with commit(). Catalogue and image methods read either the downloaded manifest
 * and online image cache or the imported collections. importZip unpacks into a staging directory,
 * checks every file, then swaps it in under the separate lock. Both locks live in the companion
 * object, so they are shared by every Repository instance.
 */
package ru.melredor.imperialschool.views

import android.app.DownloadManager
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONObject

class Repository(val context: Context) {
    val root = File(context.filesDir, "views").apply { mkdirs() }
    private val prefs = context.getSharedPreferences("views", Context.MODE_PRIVATE)

    init {
        // Drops cached catalogue, weather data and pending downloads when the stored weather API version differs
        synchronized(prefsLock) {
            if (prefs.getString("weather_api", null) != "1.7") {
                File(root, "catalogue.json").delete()
                File(root, "weather").deleteRecursively()
                // Each file here is read as JSON for its download_id. When the key is missing, -1
                // is passed to remove. Files that fail to parse are skipped so the cleanup
                // continues.
                File(root, "downloads").listFiles()?.forEach {
                    try {
                        val json = JSONObject(it.readText())
                        context.getSystemService(DownloadManager::class.java)?.remove(json.optLong("download_id", -1))
                    } catch (_: Exception) {
                    }
                }
                File(root, "downloads").deleteRecursively()
                // The keys are removed on the same editor. commit() writes synchronously, so code
                // that runs after construction sees the reset state.
                val editor = prefs.edit().putString("weather_api", "1.7")
                    .remove("catalogue_checked").remove("weather_verified_api")
                prefs.all.keys
                    .filter { it.startsWith("zip_descriptor_") || it.startsWith("weather_message_") }
                    .forEach { editor.remove(it) }
                editor.commit()
            }
        }
    }

    /**
     * A missing profile key yields a null profile for that screen. The linked flag defaults to
     * false.
     */
    private fun profiles(): Profiles {
        val home = prefs.getString("profile_home", null)?.let { Selection.parse(JSONObject(it)) }
        val lock = prefs.getString("profile_lock", null)?.let { Selection.parse(JSONObject(it)) }
        return Profiles(home, lock, prefs.getBoolean("profiles_linked", false))
    }

    fun editingTarget(): String = prefs.getString("editing_target", "both")!!

    fun editTarget(target: String) {
        requireView(target in listOf("home", "lock", "both"), "Неверный экран")
        put("editing_target", target)
    }

    /**
     * Runs once. It returns at once when the user never configured the app or the profiles were
     * already migrated. Otherwise it builds a Selection from the old flat keys, using their
     * defaults for absent keys, and lets Profiles.migrate split it. Callers hold prefsLock, so two
     * threads cannot both migrate.
     */
    private fun migrate() {
        if (!prefs.getBoolean("configured", false) || prefs.contains("profiles_migrated")) return
        val legacy = Selection(
            prefs.getString("source", "day")!!,
            prefs.getString("collection", "")!!,
            prefs.getString("mode", "featured")!!,
            prefs.getString("target", "both")!!,
            prefs.getBoolean("paused", false),
            prefs.getBoolean("notify_collections", true),
            prefs.getBoolean("notify_app", true),
            revision = UUID.randomUUID().toString()
        )
        val migrated = Profiles.migrate(legacy)
        prefs.edit()
            .putBoolean("profiles_migrated", true)
            .putBoolean("profiles_linked", migrated.linked)
            .putString("editing_target", legacy.target)
            .apply {
                migrated.home?.let { putString("profile_home", it.json().toString()) }
                migrated.lock?.let { putString("profile_lock", it.json().toString()) }
            }
            .commit()
    }

    /**
     * The notify_*_preference strings override the profile: "1" gives true, any other stored
     * string gives false, and an absent key keeps the profile value. For example, "0" turns
     * notifyCollections off even when the profile has it on.
     */
    fun settings(target: String? = null) = synchronized(prefsLock) {
        migrate()
        val selection = profiles().select(target ?: editingTarget())
        val currentCollections = prefs.getString("notify_collections_preference", null)?.let { it == "1" } ?: selection.notifyCollections
        val currentApp = prefs.getString("notify_app_preference", null)?.let { it == "1" } ?: selection.notifyApp
        selection.copy(notifyCollections = currentCollections, notifyApp = currentApp)
    }

    fun installed() = synchronized(prefsLock) { migrate(); prefs.contains("profile_home") || prefs.contains("profile_lock") }

    fun savedProfiles() = synchronized(prefsLock) { migrate(); profiles() }

    /**
     * Unlinks the profiles. Each screen left without a profile loses its profile and manual
     * request and gets a status saying its wallpaper is no longer changed.
     */
    fun stopManaging(target: String) = synchronized(prefsLock) {
        requireView(target in listOf("home", "lock", "both"), "Неверный экран")
        migrate()
        val updated = profiles().without(target)
        prefs.edit().putBoolean("profiles_linked", false).apply {
            listOf("home" to updated.home, "lock" to updated.lock).forEach { (key, selection) ->
                if (selection == null) remove("profile_$key").remove("manual_$key")
                    .putString("status_$key", "Приложение не меняет обои этого экрана.")
                else putString("profile_$key", selection.json().toString())
            }
        }.commit()
    }

    fun activeTargets() = synchronized(prefsLock) { migrate(); profiles().activeTargets() }

    fun targets(selection: Selection) = synchronized(prefsLock) { profiles().targets(selection) }

    /**
     * Validation runs before migrate() and before anything is written. A daily-weather selection
     * is stored with weatherDelivery forced to "images", while Open-Meteo requires "zip". Every
     * save gets a fresh revision, and manual_<screen> is set to it. Target "both" marks
     * manual_home and manual_lock, so manual() is true for both screens.
     */
    fun save(selection: Selection) = synchronized(prefsLock) {
        requireView(selection.source in listOf("day", "online", "weather", "dynamic", "local") && selection.target in listOf("home", "lock", "both") && selection.weatherSource in listOf("real", "game-world", "open-meteo") && selection.weatherDelivery in listOf("zip", "images"), "Неверные настройки")
        if (DailyWeather.active(selection)) requireView(selection.weatherSource in listOf("real", "game-world"), "Выберите серверный источник погоды дня")
        if (LocalWeather.active(selection)) {
            LocalWeather.city(selection)
            requireView(selection.weatherDelivery == "zip", "Для Open-Meteo нужен ZIP коллекции")
        }
        migrate()
        val revision = UUID.randomUUID().toString()
        val currentProfiles = profiles()
        val storedSelection = if (DailyWeather.active(selection)) selection.copy(weatherDelivery = "images") else selection
        val next = currentProfiles.apply(storedSelection, revision)
        prefs.edit()
            .putBoolean("profiles_migrated", true)
            .putBoolean("profiles_linked", next.linked)
            .putString("editing_target", selection.target)
            .putBoolean("configured", true)
            .apply {
            next.home?.let { putString("profile_home", it.json().toString()) }
            next.lock?.let { putString("profile_lock", it.json().toString()) }
            (if (selection.target == "both") listOf("home", "lock") else listOf(selection.target)).forEach { putString("manual_$it", revision) }
        }.commit()
    }

    fun setPaused(target: String, paused: Boolean) = synchronized(prefsLock) {
        migrate()
        val currentProfiles = profiles()
        // Each pause or resume produces a new revision, so work started under the old revision no
        // longer matches.
        val updated = currentProfiles.pause(target, paused, UUID.randomUUID().toString())
        prefs.edit().putBoolean("profiles_linked", updated.linked).apply {
            updated.home?.let { putString("profile_home", it.json().toString()) }
            updated.lock?.let { putString("profile_lock", it.json().toString()) }
            (if (target == "both") listOf("home", "lock") else listOf(target)).forEach { key ->
                putString("status_$key", if (paused) "Смена обоев приостановлена." else "Продолжаю смену обоев…")
            }
        }.commit()
    }

    /**
     * settings(key) takes prefsLock again inside this block. JVM monitors are reentrant, so this
     * does not deadlock. The current revision of each screen is stored as its manual request.
     */
    fun requestManual(target: String) = synchronized(prefsLock) {
        prefs.edit().apply {
            (if (target == "both") listOf("home", "lock") else listOf(target)).forEach { key ->
                putString("manual_$key", settings(key).revision)
            }
        }.commit()
    }

    /**
     * Reads without the lock. A blank revision never counts as a manual request.
     */
    fun manual(selection: Selection) = text("manual_${selection.target}") == selection.revision && selection.revision.isNotBlank()

    fun clearManual(target: String, revision: String) = synchronized(prefsLock) {
        // The key is removed only while it still holds this revision, so a newer request made in
        // the meantime survives.
        if (text("manual_$target") == revision) prefs.edit().remove("manual_$target").commit()
    }

    fun pauseIfCurrent(expected: Selection) = synchronized(prefsLock) {
        // Uses full equality with settings(), which already carries the notify overrides. Any
        // change to the profile or to those preferences skips the pause.
        if (settings(expected.target) == expected) setPaused(expected.target, true)
    }

    fun online(selection: Selection) = selection.source in listOf("day", "online", "weather", "dynamic")

    fun status(target: String, message: String, revision: String? = null) = synchronized(prefsLock) {
        // A null revision writes unconditionally. Each accepted message is also copied to the
        // shared "status" key.
        if (revision == null || settings(target).revision == revision) put("status_$target", message).also { put("status", message) }
    }

    fun ifCurrent(expected: Selection, destinations: List<String>, action: () -> Unit) = synchronized(prefsLock) {
        (settings(expected.target) == expected && targets(expected) == destinations).also { if (it) action() }
    }

    /**
     * Offline sources use the imported collections. An online source with refresh false and a
     * cached file skips the network. The timestamp query makes each request URL unique.
     */
    fun catalogue(selection: Selection, refresh: Boolean = false): Catalogue {
        if (!online(selection)) {
            return local() ?: error(text("local_catalogue_error").ifBlank { "Добавьте коллекцию из ZIP" })
        }
        val file = File(root, "catalogue.json")
        if (refresh || !file.isFile) try {
            val body = Net.json("${SITE}manifest-v3.json?v=${System.currentTimeMillis()}", 5_000_000)
            val parsed = Catalogue.parse(JSONObject(body.decodeToString()))
            // The manifest is only accepted when at least one scene has a portrait file (height
            // greater than width) or a collection has weather or dynamic data.
            requireView(parsed.scenes.any { scene -> scene.files.any { it.height > it.width } } || parsed.collections.any { it.weather != null || it.dynamic != null }, "Нет обоев для телефона")
            Net.atomic(file, body); put("catalogue_error", ""); putNumber("catalogue_checked", System.currentTimeMillis())
            return parsed
        } catch (error: Exception) {
            put("catalogue_error", UiErrors.message(error))
            if (!file.isFile) throw error
        }
        return Catalogue.parse(JSONObject(file.readText()))
    }

    /**
     * Only directories whose names match packId are read, in name order. Each manifest must carry
     * its directory name as its id and must compose alone. Those that fail are listed in
     * local_catalogue_error, which is emptied when none fail.
     */
    fun local(): Catalogue? {
        val broken = mutableListOf<String>()
        val manifests = File(root, "collections").listFiles().orEmpty()
            .filter { it.isDirectory && packId.matches(it.name) }
            .sortedBy { it.name }
            .mapNotNull {
                try {
                    val manifest = File(it, "manifest.json")
                    requireView(manifest.isFile, "Нет манифеста")
                    JSONObject(manifest.readText()).also {
                        json -> requireView(json.getString("id") == it.name, "Неверный ID коллекции")
                        Catalogue.compose(listOf(json))
                    }
                } catch (_: Exception) {
                    broken += it.name
                    null
                }
            }
        put(
            "local_catalogue_error",
            if (broken.isEmpty()) "" else "Не открылись наборы: ${broken.joinToString(", ")}. Импортируйте их заново." +
                (if (manifests.isNotEmpty()) " Исправные наборы доступны." else "")
        )
        return Catalogue.compose(manifests)
    }

    fun image(scene: Scene, selection: Selection): File {
        val phone = scene.phone()
        // Online images are cached by sha256 under online/. Local images resolve their url
        // relative to root.
        val file = if (online(selection)) File(root, "online/${phone.sha256}.jpg") else File(root, phone.url)
        if (validImage(file, phone)) return file
        // A missing or invalid local image cannot be downloaded again, so only online sources
        // reach fetchImage.
        requireView(online(selection), "В сохранённой коллекции отсутствует изображение")
        return fetchImage(phone, file)
    }

    fun importZip(uri: Uri) = importZip({ checkNotNull(context.contentResolver.openInputStream(uri)) { "Не удалось открыть ZIP" } })

    fun importZip(input: () -> InputStream, expectedCollection: String? = null): String = synchronized(lock) {
        // The random staging name keeps parallel imports apart. The finally block deletes staging;
        // after a successful rename, nothing is left at that path.
        val staging = File(root, "import-${UUID.randomUUID()}").apply { mkdirs() }
        try {
            val names = LinkedHashSet<String>()
            var declared = 0L
            input().use { raw ->
                ZipInputStream(raw).use {
                    while (true) {
                        val entry = it.nextEntry ?: break
                        val path = entry.name
                        // Names must be unique, at most 1000 entries are allowed, and only the
                        // manifest, README, collection.md and the files/ and previews/ jpg paths
                        // are accepted.
                        requireView(names.add(path) && names.size <= 1000 && Regex("""(?:manifest\.json|README\.txt|collection\.md|(?:files|previews)/|(?:files|previews)/[a-z0-9-]+\.jpg)""").matches(path), "Неверное содержимое ZIP")
                        if (!entry.isDirectory) {
                            val target = File(staging, path)
                            target.parentFile!!.mkdirs()
                            var written = 0L
                            target.outputStream().use { output -> val bytes = ByteArray(32768)
                                // Sizes are counted from the bytes actually read, not from entry
                                // headers. Each file may reach 100_000_000 bytes and the whole
                                // archive 1_000_000_000. For example, two 60 MB files pass, but
                                // eleven 95 MB files fail on the eleventh.
                                while (true) { val count = it.read(bytes); if (count < 0) break; written += count; declared += count
                                    requireView(written <= 100_000_000 && declared <= 1_000_000_000, "ZIP слишком большой")
                                    output.write(bytes, 0, count) } }
                        }
                        it.closeEntry()
                    }
                }
            }
            val manifestFile = File(staging, "manifest.json")
            requireView(manifestFile.isFile && manifestFile.length() <= 5_000_000, "В ZIP нет манифеста коллекции")
            val manifest = JSONObject(manifestFile.readText())
            val packId = manifest.getString("id")
            // The qualified name reaches the top-level packId regex, which the local val shadows.
            requireView(ru.melredor.imperialschool.views.packId.matches(packId) && manifest.optBoolean("enabled", true), "Коллекция отключена или повреждена")
            requireView(expectedCollection == null || packId == expectedCollection, "ZIP относится к другой коллекции")
            val catalogue = Catalogue.compose(listOf(manifest))
            checkNotNull(catalogue) { "Пустая коллекция" }
            catalogue.scenes.forEach { scene ->
                scene.phone()
                scene.files.forEach { file ->
                    val imported = File(staging, file.url.removePrefix("collections/$packId/"))
                    requireView(imported.isFile && imported.length() == file.bytes && Net.sha(imported) == file.sha256, "Повреждён файл коллекции")
                    // inJustDecodeBounds reads only the dimensions, so the size check does not
                    // load the pixels.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(imported.path, bounds)
                    requireView(bounds.outWidth == file.width && bounds.outHeight == file.height, "Неверный размер изображения")
                }
            }
            // Only each scene's phone file is kept in files/. Other files listed for a scene were
            // verified above but are deleted before the swap.
            val needed = catalogue.scenes.map {
                it.phone().url.removePrefix("collections/$packId/")
            }.toSet()
            File(staging, "files").listFiles().orEmpty().filter { "files/${it.name}" !in needed }.forEach(File::delete)
            val destination = File(root, "collections/$packId")
            destination.parentFile!!.mkdirs()
            // The old collection is moved aside first. If the rename of staging fails, the backup
            // is moved back and the import fails. The backup is deleted only after success.
            val backup = if (destination.exists()) File(root, "backup-${UUID.randomUUID()}").also {
                requireView(destination.renameTo(it), "Не удалось обновить коллекцию")
            } else null
            if (!staging.renameTo(destination)) {
                backup?.renameTo(destination); error("Не удалось сохранить коллекцию")
            }
            backup?.deleteRecursively()
            packId
        } finally { staging.deleteRecursively() }
    }

    /**
     * These helpers commit immediately and do not take prefsLock.
     */
    fun text(key: String, fallback: String = "") = prefs.getString(key, fallback)!!
    fun put(key: String, value: String) { prefs.edit().putString(key, value).commit() }
    fun number(key: String) = prefs.getLong(key, 0)
    fun putNumber(key: String, value: Long) { prefs.edit().putLong(key, value).commit() }

    /**
     * Files are sorted oldest first. Unkept files are deleted until the cache holds at most
     * 64_000_000 bytes and 64 files. For example, 70 small files lose the oldest six that are not
     * in keep. Kept files count toward the limits but are never deleted.
     */
    fun clearOnlineCache(keep: Set<String>) { val files = File(root, "online").listFiles().orEmpty().filter { it.extension == "jpg" }.sortedBy { it.lastModified() }
        var bytes = files.sumOf { it.length() }
        var count = files.size
        files.filterNot { it.name in keep }.forEach {
            if (bytes > 64_000_000 || count > 64) {
                val length = it.length(); if (it.delete()) { bytes -= length; count-- }
            }
        }
    }

    /**
     * lock serialises imports and is public. prefsLock guards the preference read-modify-write
     * sequences.
     */
    companion object {
        val lock = Any()
        private val prefsLock = Any()
    }
}
