/*
 * Parses and validates a schema-3 wallpaper catalogue and picks the scene to show on a phone.
 * parse turns the JSON into Collection and Scene values, and requireView rejects the whole
 * catalogue with an IllegalArgumentException at the first bad field. compose rewrites local
 * schema-1 packs into the same JSON shape and passes the result through parse, so packs get the
 * same checks. choose and availableOnPhone work on the parsed lists; a scene counts for phones
 * when any of its files is taller than it is wide.
 */
package ru.melredor.imperialschool.views

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

const val SITE = "https://games.example/assets/arcade/views/"

/**
 * One lowercase letter or digit, then up to 79 letters, digits or hyphens, so at most 80
 * characters.
 */
val packId = Regex("[a-z0-9][a-z0-9-]{0,79}")

/**
 * Allows 162 characters, room for a composed pack--local id: 80 + 2 + 80.
 */
val sceneId = Regex("[a-z0-9][a-z0-9-]{0,161}")

/**
 * A relative JPEG path under files/ or previews/, optionally inside collections/<id>/, e.g.
 * collections/alps/files/peak.jpg.
 */
val picturePath = Regex("(?:collections/[a-z0-9][a-z0-9-]{0,79}/)?(?:files|previews)/[a-z0-9-]+\\.jpg")

/**
 * Throws IllegalArgumentException carrying message when ok is false.
 */
fun requireView(
    ok: Boolean,
    message: String,
) {
    require(ok) { message }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

data class Catalogue(
    val collections: List<Collection>,
    val scenes: List<Scene>,
    val featured: String? = null,
    val downloads: List<JSONObject> = emptyList(),
) {
    // A weather format counts as available when it has no availability entry or any of its states is ready.
    fun availableOnPhone(c: Collection): Boolean =
        if (c.dynamic != null) Dynamic.formats(c.dynamic).isNotEmpty()
        else if (c.weather != null) Weather.formats(c.weather).any { format ->
            val states = c.weather.optJSONObject("availability")?.optJSONObject(format)
            // A format qualifies on a positive top-level ready count or on any nested state object
            // with one, e.g. {"rain":{"ready":2}}.
            states == null || states.optInt("ready", 0) > 0 || states.keys().asSequence().any { state ->
                (states.optJSONObject(state)?.optInt("ready", 0) ?: 0) > 0
            }
        }
        else scenes.any { it.collection == c.id && it.files.any { f -> f.height > f.width } }

    fun phoneCollections(): List<Collection> = collections.filter(::availableOnPhone)

    fun choose(collection: String, mode: String, date: LocalDate = LocalDate.now()): Scene =
        if (mode == "featured")
            /**
             * Featured mode ignores the collection argument and needs the featured scene to have a
             * portrait file.
             */
            scenes.firstOrNull { it.id == featured && it.files.any { f -> f.height > f.width } }
                ?: error("Обои дня пока недоступны для телефона")
        else {
        val selected = collections.firstOrNull { it.id == collection }
            ?: error("Коллекция недоступна. Выберите другую.")
        // Only scenes with a portrait file can be chosen, so a scheduled landscape-only scene
        // fails below as missing.
        val items = scenes.filter { it.collection == collection && it.files.any { f -> f.height > f.width } }
        requireView(items.isNotEmpty(), "В коллекции пока нет обоев для телефона")
        // floorMod keeps the index non-negative for dates before 1970. For example, with 3 items
        // on epoch day 19000, 19000 mod 3 = 1, so the second item is chosen.
        when (mode) {
            "daily" -> items[Math.floorMod(date.toEpochDay(), items.size.toLong()).toInt()]
            "monthly", "seasonal" -> {
                // Monthly keys are "1" to "12". Seasons follow whole months, so December to
                // February is winter.
                val key = if (mode == "monthly") date.monthValue.toString()
                    else when (date.monthValue) {
                        in 3..5 -> "spring"; in 6..8 -> "summer"; in 9..11 -> "autumn"; else -> "winter"
                    }
                // A missing schedule or period and a mapped id with no portrait scene raise
                // different errors.
                selected.schedule[mode]?.get(key)?.let { id ->
                    items.firstOrNull { it.id == id } ?: error("Изображение отсутствует в коллекции")
                }
                    ?: error("Нет изображения для текущего периода")
            }
            else -> error("Неизвестное расписание")
        }
        }

    companion object {
        fun parse(json: JSONObject): Catalogue {
            requireView(json.optInt("schema") == 3, "Неверный каталог")
            val collections = json.getJSONArray("collections").objects().map { o ->
                val id = o.getString("id"); val title = o.getString("title")
                val schedule = schedules(o.optJSONObject("schedule"))
                // Weather and dynamic collections keep their whole JSON object, and their own
                // validators throw on bad content.
                val weather = o.takeIf { it.optString("type") == "weather" }
                weather?.let(Weather::validateCollection)
                val dynamic = o.takeIf { it.optString("type") == "dynamic" }
                dynamic?.let(Dynamic::validateCollection)
                Collection(id, title, schedule, weather, dynamic)
            }
            val scenes = json.getJSONArray("items").objects().map { o ->
                Scene(o.getString("id"), o.getString("collection"), o.getString("title"), o.getString("preview"),
                    o.getJSONArray("files").objects().map {
                        ImageFile(it.getString("url"), it.getInt("width"), it.getInt("height"),
                            it.getLong("bytes"), it.getString("sha256"))
                    })
            }
            // Needs 1 to 500 collections with unique ids.
            requireView(collections.isNotEmpty() && collections.size <= 500 && collections.map(Collection::id).distinct().size == collections.size, "Неверный список коллекций")
            collections.forEach {
                // Dynamic collections are checked against Dynamic.id instead of packId.
                requireView((if (it.dynamic != null) Dynamic.id else packId).matches(it.id) && it.title.isNotBlank() && it.title.length <= 300, "Неверное описание коллекции")
            }
            // A catalogue without scenes is only valid when some collection is generated (weather or dynamic).
            requireView(if (scenes.isEmpty()) collections.any { it.weather != null || it.dynamic != null } else scenes.size <= 5000 && scenes.map(Scene::id).distinct().size == scenes.size, "Неверный список видов")
            scenes.forEach { s ->
                requireView(sceneId.matches(s.id) && s.collection in collections.map(Collection::id) && s.title.isNotBlank() && s.title.length <= 300, "Неверное описание вида")
                // && binds tighter than ||. A preview passes either as a picturePath containing
                // "/previews/" or as a bare "previews/<name>.jpg".
                requireView(picturePath.matches(s.preview) && s.preview.contains("/previews/") || s.preview.matches(Regex("previews/[a-z0-9-]+\\.jpg")), "Неверное превью")
                // Each scene has 1 to 20 files with distinct URLs.
                requireView(s.files.isNotEmpty() && s.files.size <= 20 && s.files.map(ImageFile::url).distinct().size == s.files.size, "Неверный список файлов")
                s.files.forEach {
                    // Each file path must be under files/ with width 640 to 16384, height 360 to
                    // 16384, size 1 to 100,000,000 bytes and a sha256 of 64 lowercase hex digits.
                    requireView(picturePath.matches(it.url) && (it.url.startsWith("files/") || it.url.contains("/files/")) && it.width in 640..16384 && it.height in 360..16384 && it.bytes in 1..100_000_000 && it.sha256.matches(Regex("[a-f0-9]{64}")), "Неверный файл изображения")
                }
            }
            // Every static collection needs a scene. A schedule must map all 12 months or all four
            // seasons to that collection's own scenes, and any other period name throws.
            collections.forEach { c ->
                requireView(c.weather != null || c.dynamic != null || scenes.any { it.collection == c.id }, "Пустая коллекция")
                c.schedule.forEach { (period, mapping) ->
                    val keys = when (period) { "monthly" -> (1..12).map(Int::toString); "seasonal" -> listOf("winter", "spring", "summer", "autumn"); else -> error("Неизвестное расписание") }
                    requireView(mapping.keys == keys.toSet() && mapping.values.all { id -> scenes.any { it.id == id && it.collection == c.id } }, "Неполное расписание")
                }
            }
            // A blank item_id means there is no wallpaper of the day.
            val featured = json.optJSONObject("wallpaper_of_day")?.optString("item_id")?.takeIf(String::isNotBlank)
            requireView(featured == null || scenes.any { it.id == featured }, "В каталоге отсутствуют обои дня")
            return Catalogue(collections, scenes, featured, json.optJSONArray("downloads")?.objects() ?: emptyList())
        }

        /**
         * Maps period to slot to scene id; a non-object period or a non-string slot value throws.
         */
        private fun schedules(json: JSONObject?): Map<String, Map<String, String>> =
            if (json == null) emptyMap() else json.keys().asSequence().associateWith { period ->
                val item = json.getJSONObject(period); item.keys().asSequence().associateWith(item::getString)
            }

        // Merges enabled packs into a schema-3 catalogue, prefixing scene ids and file paths with the pack id.
        fun compose(packs: List<JSONObject>): Catalogue? {
            val collections = JSONArray(); val scenes = JSONArray()
            // Packs are sorted by id so the output order doesn't depend on input order; a pack
            // without "enabled" counts as enabled.
            packs.sortedBy { it.getString("id") }.filter { it.optBoolean("enabled", true) }.forEach { pack ->
                val packId = pack.getString("id")
                // The package-qualified name is needed because the local packId hides the
                // top-level regex.
                requireView(pack.getInt("schema") == 1 && ru.melredor.imperialschool.views.packId.matches(packId), "Неверный пакет")
                val prefix = "collections/$packId/"
                val rebasedSchedule = JSONObject()
                pack.optJSONObject("schedule")?.let { source ->
                    source.keys().forEach { period ->
                        rebasedSchedule.put(period, JSONObject().also { target ->
                            val values = source.getJSONObject(period)
                            // Slot values are rewritten to composed ids so they match the
                            // rewritten scenes, e.g. pack alps slot "1" → peak becomes alps--peak.
                            values.keys().forEach { slot -> target.put(slot, packId + "--" + values.getString(slot)) }
                        })
                    }
                }
                collections.put(JSONObject().put("id", packId).put("title", pack.getString("title")).put("schedule", rebasedSchedule))
                pack.getJSONArray("items").objects().forEach { item ->
                    val copy = JSONObject(item.toString())
                    val localId = copy.getString("id"); requireView(ru.melredor.imperialschool.views.packId.matches(localId), "Неверный ID вида")
                    // The item was copied through its string form, so these edits don't change the
                    // caller's pack.
                    copy.put("id", "$packId--$localId").put("collection", packId)
                    val preview = copy.getString("preview"); requireView(preview.matches(Regex("previews/[a-z0-9-]+\\.jpg")), "Неверное превью пакета")
                    copy.put("preview", prefix + preview)
                    // objects() returns the copy's own file objects, so put rewrites the URLs
                    // inside the copy.
                    copy.getJSONArray("files").objects().forEach { file ->
                        val url = file.getString("url"); requireView(url.matches(Regex("files/[a-z0-9-]+\\.jpg")), "Неверный файл пакета")
                        file.put("url", prefix + url)
                    }
                    scenes.put(copy)
                }
            }
            // Returns null when no pack is enabled.
            if (collections.length() == 0) return null
            val root = JSONObject().put("schema", 3).put("collections", collections).put("items", scenes)
            // parse then rejects duplicate pack ids, duplicate composed scene ids and incomplete
            // schedules.
            return parse(root)
        }
    }
}
