/*
 * Manages a dynamic wallpaper theme whose current frame is published remotely as a pointer JSON, a
 * per-device state JSON and an image. Callers validate the collection, then pick a portrait device
 * format. refresh fetches and cross-checks the pointer, state and image, stores the image by hash
 * and writes the state to history and to a per-scope current.json, then prunes old entries.
 * Methods such as due, message, history and condition read that stored state back and revalidate
 * it each time. Timing and messages live in Repository keys built from scope(), so all of them
 * must use the same collection and Selection.
 */
package ru.melredor.imperialschool.views

import java.io.File
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.json.JSONObject

object Dynamic {
    /**
     * A lowercase letter followed by up to 79 lowercase letters, digits, underscores or hyphens,
     * so 1 to 80 characters; used for theme ids and format keys.
     */
    val id = Regex("[a-z][a-z0-9_-]{0,79}")
    /**
     * Exactly 64 lowercase hex characters, the hex form of a SHA-256 digest; uppercase hashes are
     * rejected.
     */
    private val hash = Regex("[a-f0-9]{64}")
    /**
     * A single lock shared by every scope; it serialises the history and current.json writes
     * against prune, which deletes files across all scopes.
     */
    private val storageLock = Any()
    /**
     * One lock object per scope key, so refreshes of different theme/device pairs can run in
     * parallel while the same pair runs one at a time.
     */
    private val locks = ConcurrentHashMap<String, Any>()
    /**
     * Display labels for game.* codes; codes missing here are shown raw, and the game.neutral
     * label is dropped again in condition.
     */
    private val game = mapOf(
        "game.neutral" to "Без игровых событий",
        "game.playing" to "Игра идёт",
        "game.achievement" to "Достижение",
        "game.rare_achievement" to "Редкое достижение",
        "game.beaten" to "Игра пройдена",
        "game.completed" to "Игра завершена",
        "game.mastered" to "Мастерство",
        "game.rank_drop" to "Снижение позиции",
        "game.record" to "Рекорд",
        "game.new_game" to "Новая игра",
        "game.new_recommendation" to "Новая рекомендация",
        "game.new_backlog" to "Новая игра в планах",
    )

    fun validateCollection(c: JSONObject) {
        // Both checks must hold: type exactly "dynamic" and an id matching the whole regex, not a
        // substring.
        requireView(c.optString("type") == "dynamic" && id.matches(c.getString("id")), "Неверная динамическая коллекция")
        requireView(JsonBody.endpoint(c.getString("current_url"), "dynamic/${c.getString("id")}/current.json"), "Неверный адрес динамической коллекции")
        val formats = c.getJSONObject("formats")
        // Between 1 and 20 formats; each key must match the id pattern and each size must be
        // 1..16384 on both axes.
        requireView(formats.length() in 1..20, "Нет форматов динамической темы")
        formats.keys().forEach {
            val item = formats.getJSONObject(it)
            requireView(id.matches(it) && item.getInt("width") in 1..16_384 && item.getInt("height") in 1..16_384, "Неверный формат динамической темы")
        }
    }

    fun descriptor(c: JSONObject) =
        JSONObject().put("id", c.getString("id")).put("type", "dynamic").put("title", c.getString("title"))
            .put("current_url", c.getString("current_url")).put("formats", c.getJSONObject("formats"))

    fun formats(c: JSONObject) =
        c.getJSONObject("formats").let { formats -> formats.keys().asSequence().filter { formats.getJSONObject(it).getInt("height") > formats.getJSONObject(it).getInt("width") }.toList() }

    fun device(c: JSONObject, s: Selection): String {
        validateCollection(c)
        val formats = formats(c)
        requireView(formats.isNotEmpty(), "Для этой динамической темы ещё нет формата телефона")
        requireView(s.weatherFormat in listOf("auto", "") || s.weatherFormat in formats, "Выбранный формат динамической темы больше недоступен")
        // Choice order: a selected format that still exists, then phone_1440x3120, then the first
        // portrait key. Example: "auto" with portrait keys [tablet_x, phone_1440x3120] returns
        // phone_1440x3120.
        return s.weatherFormat.takeIf(formats::contains) ?: "phone_1440x3120".takeIf(formats::contains) ?: formats.first()
    }

    fun collection(data: Catalogue, s: Selection) =
        data.collections.firstOrNull { it.id == s.collection }?.dynamic ?: error("Динамическая тема недоступна в каталоге")

    /**
     * Scope "themeId/device" keys the per-scope lock, the Repository entries and the current.json
     * folder.
     */
    fun scope(c: JSONObject, s: Selection) = "${c.getString("id")}/${device(c, s)}"
    fun prefix(c: JSONObject, s: Selection) = "dynamic/${c.getString("id")}/devices/${device(c, s)}/"

    /**
     * The returned ImageFile always describes the JPEG. When the state's image is a PNG, the PNG
     * is checked against the format size first and then its compatibility_image is checked as the
     * JPEG.
     */
    fun image(p: JSONObject, c: JSONObject, s: Selection): ImageFile {
        var image = p.getJSONObject("image")
        val choice = c.getJSONObject("formats").getJSONObject(device(c, s))
        if (image.optString("format") == "png") {
            requireView(image.getString("url") == prefix(c, s) + "current.png" && hash.matches(image.getString("sha256")) && image.getLong("bytes") in 1..100_000_000L && image.getInt("width") == choice.getInt("width") && image.getInt("height") == choice.getInt("height"), "Неверный PNG динамической темы")
            image = p.getJSONObject("compatibility_image")
        }
        requireView(image.getString("url") == prefix(c, s) + "current.jpg" && image.optString("format") == "jpg" && hash.matches(image.getString("sha256")) && image.getLong("bytes") in 1..100_000_000L && image.getInt("width") == choice.getInt("width") && image.getInt("height") == choice.getInt("height"), "Неверный JPEG динамической темы")
        return ImageFile(image.getString("url"), image.getInt("width"), image.getInt("height"), image.getLong("bytes"), image.getString("sha256"))
    }

    fun state(p: JSONObject, c: JSONObject, s: Selection): JSONObject {
        val inputs = p.getJSONObject("inputs")
        val recipe = p.getJSONObject("recipe")
        // schema_version may sit on the state or only on inputs; either way, inputs and recipe
        // must carry the same value.
        val version = p.optString("schema_version", inputs.optString("schema_version"))
        requireView(p.optInt("schema") == 1 && p.optString("type") == "dynamic-state" && p.getString("theme_id") == c.getString("id") && p.getString("device") == device(c, s) && hash.matches(p.getString("id")), "Состояние относится к другой динамической теме или устройству")
        requireView(version in listOf("0.1", "0.2") && inputs.optString("schema_version") == version && recipe.optString("schema_version") == version && inputs.optString("device") == device(c, s) && recipe.optString("device") == device(c, s) && recipe.optString("theme_id") == c.getString("id"), "Неподдерживаемое состояние динамической темы")
        // at must be positive and identical in the state and its inputs, and valid_until must be
        // strictly later, so a zero or unparsable time fails.
        val at = Weather.time(p.optString("at")); requireView(at > 0 && at == Weather.time(inputs.optString("at")) && Weather.time(p.optString("valid_until")) > at, "Неверное время динамического кадра")
        val image = image(p, c, s)
        requireView(recipe.optInt("width") == image.width && recipe.optInt("height") == image.height && recipe.getJSONArray("layers").length() <= 1_000 && inputs.getJSONArray("active").length() <= 100, "Неверное описание динамического кадра")
        if (version == "0.2" && p.has("life")) {
            val life = p.getJSONObject("life")
            // ZoneId.of throws on an unknown timezone, which rejects the state just like a failed
            // requireView.
            ZoneId.of(life.getString("timezone"))
            val derived = inputs.getJSONObject("derived")
            requireView(derived.has("life_slot"), "Нет бытового состояния")
            // life_slot may be null; otherwise it must be a finite number, between 0 and 23
            // inclusive, with no fraction (7.0 passes, 7.5 and 24 fail).
            requireView(derived.isNull("life_slot") || derived.get("life_slot") is Number && abs(derived.getDouble("life_slot")) <= Double.MAX_VALUE && derived.getDouble("life_slot") in 0.0..23.0 && derived.getDouble("life_slot") % 1 == 0.0, "Неверный бытовой час")
            requireView(life.optString("reason") in listOf("first_build", "base_changed", "hour_blocked", "stable_base"), "Неверная причина бытового состояния")
        }
        return p
    }

    /**
     * Images are stored by content hash, so states that share a frame share one file, and prune
     * keeps a file only while some entry still uses its hash.
     */
    fun path(repo: Repository, f: ImageFile) = File(repo.root, "dynamic-images/${f.sha256}.jpg")
    private fun current(repo: Repository, c: JSONObject, s: Selection) = File(repo.root, "dynamic/${scope(c, s)}/current.json")

    /**
     * Any failure (missing file, 0 or over 5,000,000 bytes, bad JSON, a state that no longer
     * validates against the current collection) yields null, not an exception.
     */
    fun cached(repo: Repository, c: JSONObject, s: Selection) = try {
        val f = current(repo, c, s); requireView(f.length() in 1..5_000_000L, "Нет сохранённого состояния")
        JSONObject(f.readText()).getJSONObject("state").let { state(it, c, s) }
    } catch (_: Exception) { null }

    fun nextCheck(repo: Repository, c: JSONObject, s: Selection) = repo.number("dynamic_next_${scope(c, s)}")

    fun due(repo: Repository, c: JSONObject, s: Selection, now: Long = System.currentTimeMillis()): Boolean {
        if (now >= nextCheck(repo, c, s)) return true
        // Before the next check time, a refresh is still due if the cached frame's image is
        // missing, or if there is no cached state and the scope has never been checked (counter
        // 0).
        return cached(repo, c, s)?.let { !path(repo, image(it, c, s)).isFile } ?: (repo.number("dynamic_checked_${scope(c, s)}") == 0L)
    }

    fun message(repo: Repository, c: JSONObject, s: Selection): String {
        // refresh stores error text here and clears it on success, so a pending error takes
        // priority over the frame description.
        val explicit = repo.text("dynamic_message_${scope(c, s)}")
        if (explicit.isNotBlank()) return explicit
        val state = cached(repo, c, s) ?: return "Текущий кадр ещё не получен с сервера."
        return if (Weather.time(state.optString("valid_until")) <= System.currentTimeMillis()) "Обновление задерживается. Сохранён последний кадр." else details(state)
    }

    fun condition(p: JSONObject): WallpaperCondition {
        val activeArray = p.getJSONObject("inputs").getJSONArray("active")
        val active = (0 until activeArray.length()).map { activeArray.getString(it) }
        val facts = active
            .filter { it.startsWith("game.") }.map { game[it] ?: it }
            .filterNot { it == "Без игровых событий" }
        // A null life_slot or a value outside 0..23 adds no hour event; a valid slot 9 adds
        // "Бытовая сцена · час 9".
        val slot = p.optJSONObject("inputs")?.optJSONObject("derived")
            ?.takeUnless { it.isNull("life_slot") }
            ?.optInt("life_slot", -1)
            ?.takeIf { it in 0..23 }
        return WallpaperCondition(
            conditionCode(active, "season"), conditionCode(active, "time"),
            conditionCode(active, "weather"), conditionCode(active, "moon"), state = p.optString("id"),
            events = (facts + listOfNotNull(slot?.let { "Бытовая сцена · час $it" })).joinToString(" · ")
        )
    }

    private fun conditionCode(active: List<String>, category: String) =
        active.firstOrNull { it.startsWith("$category.") }?.substringAfter('.').orEmpty()

    fun details(p: JSONObject): String {
        // stable_base, an unknown reason and a missing life object all give an empty reason, which
        // the blank filter then removes from the joined text.
        val reason = when (p.optJSONObject("life")?.optString("reason")) {
            "first_build" -> "Первый кадр темы"
            "base_changed" -> "Сцена изменилась — бытовое действие отложено"
            "hour_blocked" -> "Бытовое действие отложено до следующего часа"
            else -> ""
        }
        return listOf(condition(p).label(), reason).filter(String::isNotBlank).joinToString(" · ")
    }

    fun refresh(
        repo: Repository, c: JSONObject, s: Selection, force: Boolean = false, now: Long = System.currentTimeMillis(),
        json: (String) -> JSONObject = { JSONObject(String(Net.json("https://games.app.example/assets/arcade/views/$it?v=${System.currentTimeMillis()}", 5_000_000), Charsets.UTF_8)) },
        fetch: (ImageFile, File) -> Unit = { f, path -> fetchImage(f, path) },
        stopped: () -> Boolean = { false }
    ): Boolean {
        val key = scope(c, s)
        // A bare return inside this inline block leaves refresh itself, so the returns inside the
        // retry loop skip the rest of this method.
        return synchronized(locks.getOrPut(key) { Any() }) {
            // Without force, nothing is fetched until due reports true, which limits network
            // traffic to the scheduled checks.
            if (!force && !due(repo, c, s, now)) return@synchronized false
            // Up to two attempts: only a PublishedAssetChanged on the first attempt starts the
            // second; every other error, and any error on the second attempt, is recorded and
            // rethrown.
            repeat(2) { attempt ->
                try {
                    if (stopped()) return false
                    val pointer = json(c.getString("current_url"))
                    val deviceId = device(c, s)
                    requireView(pointer.optInt("schema") == 1 && pointer.optString("type") == "dynamic" && pointer.optString("collection_id") == c.getString("id"), "Неверная публикация динамической темы")
                    val format = pointer.optJSONObject("format_status")?.optJSONObject(deviceId)?.optString("status")
                    // A device format that is not yet "ready" stops the refresh with an error, and
                    // the stored frame stays as it is.
                    requireView(format == "ready", "Сервер ещё не опубликовал готовый кадр для телефона. Сохранены последние обои.")
                    val stateUrl = pointer.getJSONObject("states").getString(deviceId)
                    requireView(JsonBody.endpoint(stateUrl, prefix(c, s) + "current.json"), "Неверный адрес состояния телефона")
                    val state = state(json(stateUrl), c, s)
                    val image = image(state, c, s)
                    val file = pointer.getJSONObject("files").getJSONObject(deviceId)
                    val stateImage = state.getJSONObject("image")
                    val compatibility = if (stateImage.optString("format") == "png") file.optJSONObject("compatibility_image") else file
                    // The pointer's file hashes and byte count must match the state just read; a
                    // mismatch means the pointer and state come from different publications, so
                    // the whole read is retried once.
                    if (file.optString("sha256") != stateImage.getString("sha256") || compatibility?.optString("sha256") != image.sha256 || compatibility == null || compatibility.optLong("bytes") != image.bytes) throw PublishedAssetChanged("Сервер обновляет динамический кадр")
                    val fetchedAt = Weather.time(state.optString("at"))
                    // The frame may be at most one minute ahead of the local clock and must still
                    // be valid now.
                    requireView(fetchedAt <= now + 60_000L && Weather.time(state.optString("valid_until")) > now, "Обновление динамического кадра задерживается. Сохранены последние обои.")
                    val local = path(repo, image)
                    // Downloads only when validImage rejects the local file; the second check
                    // makes a bad download fail the attempt.
                    if (!validImage(local, image)) fetch(image, local)
                    requireView(validImage(local, image), "Не удалось проверить динамический кадр")
                    if (stopped()) return false
                    val cachedPayload = JSONObject().put("collection", descriptor(c)).put("state", state).toString().toByteArray(Charsets.UTF_8)
                    synchronized(storageLock) {
                        // The history entry is named by state id, so republishing the same state
                        // overwrites it; current.json gets the same bytes.
                        Net.atomic(File(repo.root, "dynamic-history/${state.getString("id")}.json"), cachedPayload)
                        Net.atomic(current(repo, c, s), cachedPayload)
                    }
                    repo.put("dynamic_message_$key", "")
                    repo.putNumber("dynamic_checked_$key", now)
                    // The next check is valid_until clamped to 1..60 minutes from now. Example:
                    // valid_until in 10 minutes gives now+10 min; in 3 hours gives now+60 min.
                    repo.putNumber("dynamic_next_$key", minOf(now + 60L * 60_000L, maxOf(now + 60_000L, Weather.time(state.getString("valid_until")))))
                    try { synchronized(storageLock) { prune(repo) } } catch (pruneError: Exception) { /* Новый кадр уже безопасно сохранён. */ }
                    return true
                } catch (error: Exception) {
                    if (error is PublishedAssetChanged && attempt != 1) return@repeat
                    repo.put("dynamic_message_$key", UiErrors.message(error))
                    repo.putNumber("dynamic_checked_$key", now)
                    // After a failure the next automatic check comes five minutes later.
                    repo.putNumber("dynamic_next_$key", now + 5L * 60_000L)
                    throw error
                }
            }
            false
        }
    }

    /**
     * History entries for this theme and device only, newest first by file time; unreadable,
     * oversized or no longer valid entries are skipped without error.
     */
    fun history(repo: Repository, c: JSONObject, s: Selection) = File(repo.root, "dynamic-history").listFiles()
        ?.filter { it.extension == "json" }?.sortedByDescending(File::lastModified)
        ?.mapNotNull { try {
            requireView(it.length() in 1..5_000_000L, "Повреждённое описание")
            JSONObject(it.readText()).getJSONObject("state").let { state ->
                if (state.optString("theme_id") != c.getString("id") || state.optString("device") != device(c, s)) null else state(state, c, s)
            }
        } catch (_: Exception) { null } } ?: emptyList()

    private fun prune(repo: Repository) {
        // Hashes stored under hash_1 and hash_2 seed the used set, so their images are never
        // counted against the size budget.
        val protectedHashes = setOf(repo.text("hash_1"), repo.text("hash_2"))
        val used = protectedHashes.toMutableSet()
        val historyHashes = mutableSetOf<String>()
        var totalBytes = 0L
        var kept = 0
        File(repo.root, "dynamic-history").listFiles()?.filter { it.extension == "json" }
            ?.sortedByDescending(File::lastModified)?.forEach { file ->
                val hash = try { JSONObject(file.readText()).getJSONObject("state").getJSONObject("image").getString("sha256") } catch (_: Exception) { file.delete(); return@forEach }
                val size = File(repo.root, "dynamic-images/$hash.jpg").length()
                // The newest entry and protected hashes stay; the rest is limited to 24 entries and 64 MB of images.
                if (kept != 0 && (hash !in protectedHashes || hash in historyHashes) && (kept >= 24 || (hash !in used && totalBytes + size > 64_000_000L))) file.delete()
                else {
                    if (hash !in used) totalBytes += size
                    used += hash
                    historyHashes += hash
                    kept++
                }
            }
        File(repo.root, "dynamic").walkTopDown().maxDepth(4).filter { it.isFile && it.name == "current.json" }.forEach {
            // A current.json whose image is no longer used is removed, and resetting its scope's
            // counters to 0 makes due return true there; maxDepth(4) allows for the id/device
            // folder nesting.
            try { if (JSONObject(it.readText()).getJSONObject("state").getJSONObject("image").getString("sha256") !in used) { it.delete(); val relative = it.parentFile.relativeTo(File(repo.root, "dynamic")).invariantSeparatorsPath; repo.putNumber("dynamic_next_$relative", 0); repo.putNumber("dynamic_checked_$relative", 0) } } catch (_: Exception) { it.delete() }
        }
        // Unused images younger than five minutes are kept, since another scope's refresh may have
        // fetched one whose state is not yet recorded; fetching happens outside storageLock.
        File(repo.root, "dynamic-images").listFiles()?.filter { it.extension == "jpg" && it.nameWithoutExtension !in used && it.lastModified() < System.currentTimeMillis() - 5L * 60_000L }?.forEach(File::delete)
    }
}
