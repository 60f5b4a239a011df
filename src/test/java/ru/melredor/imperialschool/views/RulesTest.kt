/*
 * Fixes the model rules behind the main screen. Profiles links and splits the home and lock
 * screens, and Catalogue picks a scene for a schedule and a date. Filters match saved wallpapers
 * and condition labels name their codes. Under Robolectric, because org.json needs it, legacy
 * preferences migrate, catalogues and packs parse, selections and filters round-trip, and ZIP
 * progress is put into words. Each test builds its input in place and compares exact values or the
 * exception message returned by the local failure helper.
 */
package ru.melredor.imperialschool.views

import android.content.Context
import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the main screen's jobs rest on that need no Android. */
class RulesTest {
    /**
     * Returns the message of whatever exception the block throws, so the tests can compare the
     * user-facing Russian text.
     */
    private fun failure(block: () -> Unit) = assertThrows(Exception::class.java, block).message

    @Test
    fun bothLinksTheScreensAndAnySingleChangeUnlinksThem() {
        // Applying a "both" selection links the screens. A linked pair counts as the single active
        // target "home", but a selection made through it still expands to both screens.
        val both = Profiles().apply(Selection("online", "city", "monthly", "both"), "r1")
        assertTrue(both.linked)
        assertEquals(listOf("home"), both.activeTargets())
        assertEquals(listOf("home", "lock"), both.targets(both.select("home")))
        // select on a linked pair copies the shared selection with the requested target and the
        // revision that was passed to apply.
        assertEquals(Selection("online", "city", "monthly", "lock", revision = "r1"), both.select("lock"))
        // Pausing "both" keeps the link, pauses the pair and stamps the new revision. Pausing only
        // "home" breaks the link, leaves lock running and makes the two screens active separately.
        val paused = both.pause("both", true, "r2")
        assertTrue(paused.linked && paused.home!!.paused && paused.lock!!.revision == "r2")
        val home = both.pause("home", true, "r3")
        assertFalse(home.linked || home.lock!!.paused)
        assertEquals(listOf("home", "lock"), home.activeTargets())
        // A lock-only apply unlinks the pair: home keeps its city collection, while lock takes a
        // default Selection, whose source is "day".
        val lockOnly = both.apply(Selection(target = "lock"), "r4")
        assertFalse(lockOnly.linked)
        assertEquals(listOf("city", "day"), listOf(lockOnly.home!!.collection, lockOnly.lock!!.source))
        // without drops one screen. Dropping "both" leaves nothing active, and select on empty
        // Profiles returns a default Selection for the requested target.
        val stopped = both.without("lock")
        assertEquals(listOf("home"), stopped.activeTargets())
        assertEquals(listOf("home"), stopped.targets(stopped.select("home")))
        assertTrue(both.without("both").activeTargets().isEmpty())
        assertEquals(Selection(target = "home"), Profiles().select("home"))
        // An unknown screen name fails on apply with a fixed message.
        assertEquals("Неверный экран", failure { both.apply(Selection(target = "tv"), "r5") })
    }

    /**
     * Builds a scene whose collection is the part of the id before "--", with one 720×1280
     * portrait file unless other sizes are given.
     */
    private fun scene(id: String, width: Int = 720, height: Int = 1280) =
        Scene(id, id.substringBefore("--"), id, "previews/p.jpg", listOf(ImageFile("files/$id.jpg", width, height, 1, "a".repeat(64))))

    @Test
    fun chooseFollowsTheDayTheMonthTheSeasonAndTheWallpaperOfTheDay() {
        // Winter and spring are mapped, while summer and autumn are not, and spring points at a
        // landscape scene.
        val seasons = mapOf("winter" to "city--night", "spring" to "city--wide")
        val catalogue = Catalogue(
            listOf(Collection("city", "Город", mapOf("monthly" to mapOf("7" to "city--noon"), "seasonal" to seasons)), Collection("wide", "Ш", emptyMap())),
            listOf(scene("city--dawn"), scene("city--noon"), scene("city--night"), scene("city--wide", 1280, 720), scene("wide--a", 1280, 720)),
            featured = "city--noon",
        )
        // Portrait scenes only; day 19000 is 19000 mod 3 = 1.
        assertEquals("city--noon", catalogue.choose("city", "daily", LocalDate.ofEpochDay(19000)).id)
        // July looks up the monthly key "7".
        assertEquals("city--noon", catalogue.choose("city", "monthly", LocalDate.of(2024, 7, 1)).id)
        // The last day of the year falls in winter, so the seasonal map gives city--night.
        assertEquals("city--night", catalogue.choose("city", "seasonal", LocalDate.of(2024, 12, 31)).id)
        // The featured schedule ignores the collection argument and returns the catalogue's
        // featured scene.
        assertEquals("city--noon", catalogue.choose("", "featured").id)
        // April maps to city--wide, which is landscape and so counts as absent; October finds no
        // autumn entry at all.
        assertEquals("Изображение отсутствует в коллекции", failure { catalogue.choose("city", "seasonal", LocalDate.of(2024, 4, 1)) })
        assertEquals("Нет изображения для текущего периода", failure { catalogue.choose("city", "seasonal", LocalDate.of(2024, 10, 1)) })
        assertEquals("Неизвестное расписание", failure { catalogue.choose("city", "weekly") })
        assertEquals("Коллекция недоступна. Выберите другую.", failure { catalogue.choose("sea", "daily") })
        // "wide" exists but holds only landscape scenes. A landscape or null featured id gives the
        // same message for the wallpaper of the day.
        assertEquals("В коллекции пока нет обоев для телефона", failure { catalogue.choose("wide", "daily") })
        assertEquals("Обои дня пока недоступны для телефона", failure { catalogue.copy(featured = "city--wide").choose("", "featured") })
        assertEquals("Обои дня пока недоступны для телефона", failure { catalogue.copy(featured = null).choose("", "featured") })
    }

    @Test
    fun filterMatchesWithinOneConditionAndLabelsNameTheCodes() {
        // Builds a saved wallpaper that carries exactly the given conditions.
        fun saved(vararg conditions: WallpaperCondition) = SavedWallpaper(File("x"), ImageFile("x", 1, 2, 1, ""), "x", conditions.toList(), emptyList())
        val item = saved(WallpaperCondition("winter", "night"), WallpaperCondition("summer", "day"))
        // A filter matches only when a single condition satisfies all of its set fields. Winter
        // with night hits the first condition, but winter with day would need both conditions.
        assertTrue(WallpaperFilter(season = "winter", time = "night").accepts(item))
        assertFalse(WallpaperFilter(season = "winter", time = "day").accepts(item))
        // An empty filter accepts any item with at least one condition and rejects an item with
        // none.
        assertTrue(WallpaperFilter().accepts(item))
        assertFalse(WallpaperFilter().accepts(saved()))
        // Known codes become Russian words joined by " · " in the order season, time, weather,
        // moon, followed by the event. Title and state are left out while any code is present.
        assertEquals("Зима · Ночь · Сильный дождь · Полнолуние · событие",
            WallpaperCondition("winter", "night", "heavy-rain", "full_moon", "t", "state", "событие").label())
        // Unknown codes such as blue-moon pass through as written.
        assertEquals("Ясно · blue-moon", WallpaperCondition(weather = "clear", moon = "blue-moon", title = "t").label())
        // With no codes the title is used; with nothing set at all a fixed notice is returned.
        assertEquals("Месяц: 6", WallpaperCondition(title = "Месяц: 6", state = "s").label())
        assertEquals("Условия не указаны в данных набора", WallpaperCondition().label())
    }
}

/** Rules that read or write JSON (org.json is Android's, so Robolectric runs them). */
@RunWith(RobolectricTestRunner::class)
class JsonRulesTest {
    private fun failure(block: () -> Unit) = assertThrows(Exception::class.java, block).message

    @Test
    fun legacySettingsMigrateOnceAndStopManagingMarksTheScreen() {
        // Writing the legacy keys straight into the "views" preferences feeds the migration that
        // the repository runs.
        val prefs = Host.app.getSharedPreferences("views", Context.MODE_PRIVATE)
        val repo = Repository(Host.app)
        // Without the configured flag, the legacy values do not count as an installation.
        prefs.edit().putString("source", "online").putString("collection", "city").putString("mode", "monthly").commit()
        assertFalse(repo.installed())
        prefs.edit().putBoolean("configured", true).putBoolean("notify_app", false).commit()
        // Reading the lock settings turns the legacy keys into a Selection with their source,
        // collection, mode and notify flag, plus a new revision, which the test reads back from
        // the result.
        val lock = repo.settings("lock")
        assertEquals(Selection("online", "city", "monthly", "lock", notifyApp = false, revision = lock.revision), lock)
        // The migration yields a linked pair that is edited as "both" and is active only through
        // home.
        assertTrue(repo.savedProfiles().linked && repo.editingTarget() == "both" && repo.activeTargets() == listOf("home"))
        // Later legacy edits change nothing, because the migrated result is kept and read again.
        prefs.edit().putString("source", "day").commit()
        assertEquals(lock, repo.settings("lock"))
        // The newer notify_app_preference key overrides the migrated flag.
        repo.put("notify_app_preference", "1")
        assertTrue(repo.settings("lock").notifyApp)
        // Stopping home unlinks the pair, leaves lock active and writes a fixed status for home;
        // an unknown screen is rejected.
        repo.stopManaging("home")
        assertEquals(listOf("lock"), repo.activeTargets())
        assertFalse(repo.savedProfiles().linked)
        assertEquals("Приложение не меняет обои этого экрана.", repo.text("status_home"))
        assertEquals("Неверный экран", failure { repo.stopManaging("tv") })
    }

    /**
     * A minimal schema 3 catalogue: one collection whose seasonal map covers all four seasons, one
     * portrait item, and a wallpaper of the day that names that item.
     */
    private fun catalogue() = JSONObject("""{"schema":3,"collections":[{"id":"city","title":"Город","schedule":{"seasonal":
        {"winter":"city--a","spring":"city--a","summer":"city--a","autumn":"city--a"}}}],"items":[{"id":"city--a","collection":"city",
        "title":"A","preview":"previews/a.jpg","files":[{"url":"files/a.jpg","width":720,"height":1280,"bytes":10,"sha256":"${"a".repeat(64)}"}]}],
        "wallpaper_of_day":{"item_id":"city--a"}}""")

    @Test
    fun parseRejectsBrokenCataloguesAndComposePrefixesEnabledPacks() {
        assertEquals("city--a", Catalogue.parse(catalogue()).featured)
        // Each case edits a fresh copy and returns the error message from parse.
        fun rejected(edit: JSONObject.() -> Unit) = failure { Catalogue.parse(catalogue().apply(edit)) }
        assertEquals("Неверный каталог", rejected { put("schema", 2) })
        // A blank title, a width of 100, a missing season, or a wallpaper of the day that names no
        // item each make parse fail with its own message.
        assertEquals("Неверное описание коллекции", rejected { getJSONArray("collections").getJSONObject(0).put("title", " ") })
        assertEquals("Неверный файл изображения", rejected { getJSONArray("items").getJSONObject(0).getJSONArray("files").getJSONObject(0).put("width", 100) })
        assertEquals("Неполное расписание", rejected { getJSONArray("collections").getJSONObject(0).getJSONObject("schedule").getJSONObject("seasonal").remove("autumn") })
        assertEquals("В каталоге отсутствуют обои дня", rejected { put("wallpaper_of_day", JSONObject().put("item_id", "city--b")) })

        // A schema 1 pack whose item ids are local to the pack and whose items carry no collection
        // field.
        fun pack(id: String, enabled: Boolean = true) = JSONObject("""{"schema":1,"id":"$id","title":"$id","enabled":$enabled,
            "schedule":{"seasonal":{"winter":"a","spring":"a","summer":"a","autumn":"a"}},
            "items":[{"id":"a","title":"A","preview":"previews/a.jpg","files":[{"url":"files/a.jpg","width":720,"height":1280,"bytes":10,"sha256":"${"b".repeat(64)}"}]}]}""")
        // The disabled pack is dropped, and the others come out ordered harbor before sea, not in
        // input order.
        val local = Catalogue.compose(listOf(pack("sea"), pack("old", false), pack("harbor")))!!
        assertEquals(listOf("harbor", "sea"), local.collections.map { it.id })
        // Pack-local ids become "<pack>--<id>" in both the schedule and the scenes, and relative
        // paths gain the prefix collections/<pack>/.
        assertEquals("harbor--a", local.collections[0].schedule["seasonal"]!!["winter"])
        val scene = local.scenes[0]
        assertEquals(listOf("harbor--a", "collections/harbor/previews/a.jpg", "collections/harbor/files/a.jpg"), listOf(scene.id, scene.preview, scene.files[0].url))
        // A list with no enabled pack yields null rather than an empty catalogue, and a pack of
        // another schema fails.
        assertNull(Catalogue.compose(listOf(pack("old", false))))
        assertEquals("Неверный пакет", failure { Catalogue.compose(listOf(pack("sea").put("schema", 2))) })
    }

    @Test
    fun selectionAndFilterReadBackWhatTheyWrite() {
        // All twelve positional arguments are filled, so any field lost by json or parse breaks
        // the equality.
        val selection = Selection("weather", "sky", "weather", "lock", true, false, false, "real", "images", "phone", "r", "{}")
        assertEquals(selection, Selection.parse(JSONObject(selection.json().toString())))
        // Missing keys fall back to the defaults for both types.
        assertEquals(Selection(), Selection.parse(JSONObject()))
        val filter = WallpaperFilter("winter", "night", "snow", "full_moon")
        assertEquals(filter, WallpaperFilter.parse(JSONObject(filter.json().toString())))
        assertEquals(WallpaperFilter(), WallpaperFilter.parse(JSONObject()))
    }

    @Test
    fun zipStatusDescribesEachStage() {
        // describe renders a download progress record, and the policy defaults to "any".
        fun describe(json: String, policy: String = "any") = ZipStatus.describe(JSONObject(json), policy)
        // Under the Wi-Fi policy, a download with no transfer status reads as queued, and one with
        // transfer_status 4 reads as waiting for Wi-Fi. Under "any", a message takes its place.
        assertEquals("ZIP: в очереди · только Wi-Fi", describe("""{"stage":"downloading"}""", "wifi"))
        assertEquals("ZIP: ожидание Wi-Fi", describe("""{"stage":"downloading","transfer_status":4}""", "wifi"))
        assertEquals("ZIP: нет сети", describe("""{"stage":"downloading","transfer_status":4,"message":"нет сети"}"""))
        // 3 145 728 of 4 194 304 bytes is 3 of 4 binary megabytes, which gives 75%, printed with a
        // decimal comma.
        assertEquals("ZIP: скачивается 75% · 3,0 / 4,0 МБ", describe("""{"stage":"downloading","received":3145728,"total":4194304}"""))
        // A negative received count shows as 0,0, and a missing total shows as a size still to
        // come.
        assertEquals("ZIP: скачивается · 0,0 МБ · размер уточняется", describe("""{"stage":"downloading","transfer_status":2,"received":-5}"""))
        assertEquals("ZIP: сохраняю кадры · 2 / 5", describe("""{"stage":"unpacking","completed":2,"count":5}"""))
        assertEquals("ZIP: ошибка · не удалось скачать архив. Повторите загрузку.", describe("""{"stage":"error"}"""))
        // The error stage falls back to a fixed retry text, and an empty record means the download
        // has not started.
        assertEquals("ZIP: загрузка не начата", describe("{}"))
    }
}
