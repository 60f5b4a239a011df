/*
 * Describes one collection and works out which display modes it supports.
 */
package ru.melredor.imperialschool.views

import org.json.JSONObject

data class Collection(
    val id: String,
    val title: String,
    val schedule: Map<String, Map<String, String>>,
    val weather: JSONObject? = null,
    val dynamic: JSONObject? = null,
) {
    fun modes(): List<String> {
        if (dynamic != null) return listOf("dynamic")
        if (weather != null) return listOf("weather")
        // Monthly comes before seasonal when both are present, so a schedule with only seasonal
        // yields [seasonal, daily].
        return listOf("monthly", "seasonal").filter { it in schedule } + "daily"
    }
}
