/*
 * Holds one catalog condition for a wallpaper and renders it as a readable label.
 */
package ru.melredor.imperialschool.views

/**

 * Исходные условия каталога, при которых показываются обои.

 */

data class WallpaperCondition(

    val season: String = "",

    val time: String = "",

    val weather: String = "",

    val moon: String = "",

    val title: String = "",

    val state: String = "",

    val events: String = ""

) {

    /**
     * Codes found in the SavedWallpapers maps are swapped for their labels, and unknown codes stay
     * raw. Blank parts are dropped and the rest are joined; if all are blank, the title is used,
     * then a fixed text.
     */
    fun label(): String =

        listOf(

            SavedWallpapers.seasons[season] ?: season,

            SavedWallpapers.times[time] ?: time,

            SavedWallpapers.weather[weather] ?: weather,

            SavedWallpapers.moons[moon] ?: moon,

            events

        )

            .filter { it.isNotBlank() }

            .joinToString(" · ")

            .ifBlank { title.ifBlank { "Условия не указаны в данных набора" } }

}
