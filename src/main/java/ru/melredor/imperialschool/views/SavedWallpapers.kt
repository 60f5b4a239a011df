/*
 * Builds the list of wallpapers already saved on the device for one selection, each tagged with
 * the conditions it belongs to and the screens it is installed on now. load picks one source by
 * selection.source and DailyWeather.active: dynamic history rows, the cached daily weather
 * snapshot, weather package and forecast JSON files under the repository root, or catalogue
 * scenes. Every candidate goes through the local add helper, which checks the image and merges
 * entries that share a sha256. Per-entry failures inside runCatching are counted rather than
 * thrown, and a nonzero count adds a warning text to the result.
 */
package ru.melredor.imperialschool.views

import android.app.WallpaperManager
import java.io.File
import org.json.JSONObject

object SavedWallpapers {

    /**
     * These ordered maps pair condition keys with Russian labels; linkedMapOf keeps the listed
     * order when iterated.
     */
    val seasons = linkedMapOf(
        "winter" to "Зима", "spring" to "Весна",
        "summer" to "Лето", "autumn" to "Осень",
    )

    val times = linkedMapOf(
        "dawn" to "Рассвет", "day" to "День", "dusk" to "Закат", "night" to "Ночь",
    )

    val weather = linkedMapOf(
        "cloudy" to "Облачно", "clear" to "Ясно",
        "partly-cloudy" to "Переменная облачность", "overcast" to "Пасмурно",
        "fog" to "Туман", "drizzle" to "Морось", "rain" to "Дождь",
        "heavy-rain" to "Сильный дождь", "snow" to "Снег",
        "heavy-snow" to "Сильный снег", "freezing-precipitation" to "Ледяные осадки",
        "thunderstorm" to "Гроза", "thunderstorm-hail" to "Гроза с градом",
        "severe-thunderstorm" to "Сильная гроза",
    )

    val moons = linkedMapOf(
        "none" to "Без лунного слоя",
        "new_moon" to "Новолуние", "waxing_crescent" to "Растущий серп",
        "first_quarter" to "Первая четверть", "waxing_gibbous" to "Растущая Луна",
        "full_moon" to "Полнолуние", "waning_gibbous" to "Убывающая Луна",
        "last_quarter" to "Последняя четверть",
        "waning_crescent" to "Убывающий серп",
    )

    /**
     * Explicit row fields win over parts parsed from state_id, so a row with only state_id
     * "winter-night-heavy-snow" yields season winter, time night and weather heavy-snow. The title
     * comes from state_title, then title, then an empty string.
     */
    fun condition(row: JSONObject): WallpaperCondition {
        // optString gives the text "null" for a JSON null, so that text is treated as no id.
        val id = row.optString("state_id").takeUnless { it == "null" }.orEmpty()
        val match = Regex("^(winter|spring|summer|autumn)-(dawn|day|dusk|night)-(.+)$")
            .matchEntire(id)

        // A blank value or the literal text "null" falls back to the given default.
        fun value(name: String, fallback: String): String {
            val text = row.optString(name)
            return if (text.isBlank() || text == "null") fallback else text
        }

        return WallpaperCondition(
            value("season", match?.groupValues?.get(1).orEmpty()),
            value("time_of_day", match?.groupValues?.get(2).orEmpty()),
            value("weather", match?.groupValues?.get(3).orEmpty()),
            value("moon_phase", ""),
            value("state_title", value("title", "")),
            id,
        )
    }

    private fun read(file: File): JSONObject {
        // The file must hold 1 to 5,000,000 bytes before it is parsed, so an empty or oversized
        // file is rejected through requireView. In load, read is only called inside runCatching,
        // so a failure here is counted in problems.
        requireView(file.length() in 1..5_000_000, "Неверный размер сохранённых данных")
        return JSONObject(file.readText())
    }

    fun load(repo: Repository, selection: Selection): SavedWallpaperList {
        val catalogue = repo.cachedCatalogue(selection)
        // For source "day", the collection is the one of the catalogue's featured scene, or empty
        // when there is no catalogue or no such scene.
        val displayCollection =
            if (selection.source == "day") catalogue?.let { cat ->
                cat.scenes.find { it.id == cat.featured }?.collection
            }.orEmpty() else selection.collection
        val cachedCollection = catalogue?.collections?.find {
            it.id == displayCollection
        }
        // This is a var because the daily weather snapshot can replace it with its own
        // collection_title.
        var collectionName = when {
            DailyWeather.active(selection) -> "Погода дня"
            cachedCollection != null -> cachedCollection.title
            else -> "Скачанные обои"
        }
        var problems = 0
        // Keyed by sha256, so the same image from several sources appears once, in first-seen
        // order.
        val wallpapers = LinkedHashMap<String, SavedWallpaper>()
        val manager = repo.context.getSystemService(WallpaperManager::class.java)

        fun add(file: ImageFile, path: File, title: String, conditions: List<WallpaperCondition>) {
            // Candidates are dropped silently, without counting a problem, unless the hash is 64
            // lowercase hex digits, the image is portrait (a square fails), the file exists and
            // its length equals the declared bytes. For example, 1080x1920 passes, but 1920x1080
            // does not.
            if (
                !file.sha256.matches(Regex("[a-f0-9]{64}")) ||
                file.height <= file.width || !path.isFile ||
                path.length() != file.bytes
            ) return
            // Only files inside the repository root are accepted.
            val canonicalParent = repo.root.canonicalPath + File.separator
            if (!path.canonicalPath.startsWith(canonicalParent)) return
            // A repeat hash keeps the first path, title and installed labels and only merges
            // conditions, without duplicates.
            wallpapers[file.sha256] = wallpapers[file.sha256]?.let {
                it.copy(conditions = (it.conditions + conditions).distinct())
            } ?: SavedWallpaper(
                path,
                file,
                title,
                conditions.distinct(),
                loadInstalled(repo, manager, file.sha256),
            )
        }

        fun addWeather(
            row: JSONObject,
            fallbackFile: JSONObject? = row.optJSONObject("file"),
        ) {
            // With no file object the row is skipped. If the object lacks url, width, height,
            // bytes or sha256, the getters throw.
            val file = fallbackFile?.let {
            ImageFile(
                it.getString("url"),
                it.getInt("width"),
                it.getInt("height"),
                it.getLong("bytes"),
                it.getString("sha256"),
            )
            } ?: return
            add(
                file,
                repo.weatherPath(file),
                row.optString("title").ifBlank {
                    // collectionName is read at call time, so a title replaced from the daily
                    // snapshot is the last fallback.
                    row.optString("state_title").ifBlank { collectionName }
                },
                listOf(condition(row)),
            )
        }

        if (selection.source == "dynamic") {
            cachedCollection?.dynamic?.let { config ->
                Dynamic.history(repo, config, selection).forEach { row ->
                    runCatching {
                        val file = Dynamic.image(row, config, selection)
                        add(
                            file,
                            Dynamic.path(repo, file),
                            collectionName,
                            listOf(
                                Dynamic.condition(row).copy(
                                    title = Dynamic.details(row) +
                                        "\nСобрано: ${row.optString("at")}",
                                )
                            ),
                        )
                    }.onFailure { problems++ }
                }
            }
        } else if (selection.source == "weather") {
            if (DailyWeather.active(selection)) {
                DailyWeather.cached(repo, selection)?.let { snapshot ->
                    val day = snapshot.optJSONObject("current") ?: return@let
                    // The name is replaced before addWeather runs, so the title fallback uses it.
                    collectionName = day.optString("collection_title")
                        .ifBlank { collectionName }
                    // The daily entry takes its image from files.phone instead of the row's own
                    // file field.
                    val file = day.optJSONObject("files")?.optJSONObject("phone")
                    addWeather(day, file)
                }
            } else {
                // If there is no weather config or Weather.format throws, the value is null.
                // optString never returns null, so no package or forecast then matches.
                val expectedFormat = try {
                    cachedCollection
                        ?.weather
                        ?.let { Weather.format(it, selection) }
                } catch (e: Exception) {
                    null
                }
                // Packages are read newest first, and add keeps the first entry per hash, so the
                // newest package's title wins for a shared image.
                File(repo.root, "weather-packages").listFiles()?.filter {
                    it.extension == "json"
                }?.sortedByDescending { it.lastModified() }?.forEach { packageFile ->
                    runCatching {
                        val cached = read(packageFile)
                        if (
                            cached.optString("id") == displayCollection &&
                            cached.optString("format") == expectedFormat &&
                            cached.optString("client_api") == "1.7"
                        ) cached.getJSONArray("variants").objects().forEach { row ->
                            // Each variant carries its own file fields.
                            addWeather(row, row)
                        }
                    }.onFailure { problems++ }
                }
                val forecastRoot = File(repo.root, "weather/$displayCollection")
                // The forecast tree is only walked when displayCollection matches packId, and only
                // five levels deep.
                if (packId.matches(displayCollection)) forecastRoot.walkTopDown()
                    .maxDepth(5)
                    .filter { it.isFile && it.extension == "json"
                    }.forEach { cacheFile ->
                        runCatching {
                            // A cache file without a forecast object is skipped and not counted as
                            // a problem.
                            val forecast = read(cacheFile)
                                .optJSONObject("forecast") ?: return@runCatching
                            if (
                                forecast.optString("collection_id") ==
                                displayCollection && forecast.optString("format") ==
                                expectedFormat
                            ) forecast.optJSONArray("intervals")?.objects()?.forEach { row ->
                                addWeather(row)
                            }
                        }.onFailure { problems++ }
                    }
            }
        } else if (catalogue != null) {
            catalogue.scenes.filter { it.collection == displayCollection }.forEach { scene ->
                runCatching {
                    val phone = scene.phone()
                    val usage = cachedCollection?.schedule.orEmpty()
                    val conditions = mutableListOf<WallpaperCondition>()
                    // Each schedule group maps items to scene ids. In the "seasonal" group an item
                    // becomes the condition's first field, so {"winter": id} gives
                    // WallpaperCondition("winter"). In any other group the item is shown as a
                    // month in the title.
                    usage.forEach { (group, values) ->
                        values.filterValues { it == scene.id }.keys.forEach { item ->
                            conditions += if (group == "seasonal") WallpaperCondition(
                                item, title = scene.title,
                            ) else WallpaperCondition(
                                title = "Месяц: $item · ${scene.title}",
                            )
                        }
                    }
                    // A scene that is absent from the schedule still gets one condition carrying
                    // its title.
                    if (conditions.isEmpty()) {
                        conditions += WallpaperCondition(
                            title = scene.title,
                        )
                    }
                    // The file at phone.url under the root is preferred; otherwise
                    // online/<sha256>.jpg is tried. add rejects it if that file is absent too.
                    val cached = File(repo.root, phone.url)
                    add(
                        phone,
                        if (cached.isFile) cached else
                            File(repo.root, "online/${phone.sha256}.jpg"),
                        scene.title,
                        conditions,
                    )
                }.onFailure { problems++ }
            }
        }

        // The warning is an empty string when every entry was read.
        return SavedWallpaperList(collectionName, wallpapers.values.toList(),
            if (problems > 0) "Часть сохранённых описаний не удалось прочитать. Доступные кадры показаны." else ""
        )
    }

    private fun loadInstalled(
        repo: Repository,
        wallpaperManager: WallpaperManager,
        sha256: String,
    ): List<String> = listOf(
        WallpaperManager.FLAG_SYSTEM to "Главный экран",
        WallpaperManager.FLAG_LOCK to "Экран блокировки",
    ).mapNotNull { (which, label) ->
        val remembered = repo.text("hash_$which") == sha256 &&
                repo.number("wallpaper_$which") > 0
        // A screen is listed only if its stored hash equals sha256, its stored id is positive, and
        // WallpaperManager reports that same id now. For example, a stored id of 42 against a
        // reported id of 43 leaves that label out. An exception from getWallpaperId counts as not
        // installed.
        val current = remembered && runCatching {
            wallpaperManager.getWallpaperId(which).toLong() ==
                    repo.number("wallpaper_$which")
        }.getOrDefault(false)
        label.takeIf { current }
    }
}
