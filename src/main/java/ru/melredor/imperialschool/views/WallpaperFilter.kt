/*
 * Matches saved wallpapers against season, time, weather and moon criteria, and round-trips those
 * criteria through JSON. accepts tests one item against its stored conditions, while json and
 * parse write and read the same four keys.
 */
package ru.melredor.imperialschool.views

import org.json.JSONObject

/**

 * Критерии поиска обоев.

 *

 * Пустые поля означают "любой вариант".

 */

data class WallpaperFilter(

    val season: String = "",

    val time: String = "",

    val weather: String = "",

    val moon: String = ""

) {

    /**

     * Точное совпадение сохранённых условий: подходит, если хотя бы одно

     * условие обоев совпадает по всем заданным полям.

     */

    fun accepts(item: SavedWallpaper): Boolean {

        val facts = item.conditions

        // An item with no stored conditions never matches, even when the filter is all blank.
        if (facts.isEmpty()) return false

        // Blank fields match anything, but the fields that are set must all hit the same
        // condition. Season winter from one condition and time night from another do not match.
        return facts.any { condition ->

            (season.isBlank() || season == condition.season) &&

                (time.isBlank() || time == condition.time) &&

                (weather.isBlank() || weather == condition.weather) &&

                (moon.isBlank() || moon == condition.moon)

        }

    }

    fun json(): JSONObject =

        JSONObject()

            .put("season", season)

            .put("time", time)

            .put("weather", weather)

            .put("moon", moon)

    companion object {

        // Keys that are missing come back from optString as empty strings, so those fields accept
        // any value.
        fun parse(o: JSONObject): WallpaperFilter =

            WallpaperFilter(

                season = o.optString("season"),

                time = o.optString("time"),

                weather = o.optString("weather"),

                moon = o.optString("moon")

            )

    }

}
