package ru.melredor.imperialschool.views

import java.io.File
import org.json.JSONObject

object WeatherCache {
    private val lock = Any()

    /**
     * Removes weather packages that no published descriptor names any more, and weather frames that
     * neither a kept package, a current forecast interval, the weather of the day nor a shown
     * wallpaper refers to. Frames younger than 5 minutes stay, so one fetched moments ago survives
     * until its forecast or package is stored.
     */
    fun prune(repo: Repository) = synchronized(lock) {
        val now = System.currentTimeMillis()
        val used = mutableSetOf(repo.text("hash_1"), repo.text("hash_2"))
        // The package of each ZIP the cached catalogue publishes, as Archive.ensure last cached its
        // descriptor for that collection and format, whether or not a screen uses it yet. When the
        // catalogue can't be read, no package is removed.
        val packages = repo.cachedCatalogue(Selection("weather"))?.downloads?.filter { it.optString("format") == "zip" }?.map {
            runCatching { JSONObject(repo.text("zip_descriptor_${it.getString("collection")}_${it.getString("rendition")}", "{}")).optString("sha256") }.getOrNull()
        }
        File(repo.root, "weather-packages").listFiles()?.filter { it.extension == "json" }?.forEach { file ->
            if (packages != null && null !in packages && file.nameWithoutExtension !in packages) file.delete()
            else runCatching { JSONObject(file.readText()).getJSONArray("variants").objects().forEach { used += it.getString("sha256") } }
        }
        File(repo.root, "weather").walkTopDown().filter { it.isFile && it.extension == "json" }.forEach { file ->
            runCatching {
                JSONObject(file.readText()).getJSONObject("forecast").optJSONArray("intervals")?.objects()
                    ?.filter { Weather.time(it.optString("valid_until")) > now }
                    ?.forEach { interval -> interval.optJSONObject("file")?.let { used += it.getString("sha256") } }
            }
        }
        File(repo.root, "weather-daily").listFiles()?.forEach { file ->
            runCatching {
                val files = JSONObject(file.readText()).getJSONObject("current").getJSONObject("files")
                files.keys().forEach { used += files.getJSONObject(it).getString("sha256") }
            }
        }
        File(repo.root, "weather-images").listFiles()
            ?.filter { it.extension == "jpg" && it.nameWithoutExtension !in used && it.lastModified() < now - 5L * 60_000L }
            ?.forEach(File::delete)
    }
}
