/*
 * Holds a weather status with an optional JSON row, title, timings and message.
 */
package ru.melredor.imperialschool.views

import org.json.JSONObject

data class WeatherFrame(
    val status: String,
    val row: JSONObject? = null,
    val title: String = "",
    val next: Long = 0,
    val refresh: Long = 0,
    val message: String = "",
)
