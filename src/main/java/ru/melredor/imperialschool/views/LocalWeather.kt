package ru.melredor.imperialschool.views

import org.json.JSONObject

/**
 * Daily weather wins over local weather; local weather throws when no cached catalogue exists.
 */
fun Repository.resolveWeather(c: JSONObject, s: Selection, now: Long = System.currentTimeMillis()): WeatherFrame =
    when {
        DailyWeather.active(s) -> DailyWeather.resolve(DailyWeather.cached(this, s), s, now)
        LocalWeather.active(s) -> LocalWeather.resolve(this, cachedCatalogue(this, s) ?: error("Нет каталога"), c, s, now)
        else -> Weather.resolve(weatherPair(this, c, s), c, s, now)
    }
