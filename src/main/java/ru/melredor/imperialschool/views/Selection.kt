/*
 * Holds one set of view and weather settings and round-trips it through JSON. json writes every
 * field under a snake_case key, and parse reads each key back with the same default the
 * constructor uses. So a missing key yields the default value, and parse(s.json()) equals s.
 */
package ru.melredor.imperialschool.views

import org.json.JSONObject

data class Selection(
    val source: String = "day", val collection: String = "",
    val mode: String = "featured", val target: String = "both",
    val paused: Boolean = false, val notifyCollections: Boolean = true,
    val notifyApp: Boolean = true, val weatherSource: String = "game-world",
    val weatherDelivery: String = "zip", val weatherFormat: String = "auto",
    val revision: String = "", val weatherCity: String = ""
) {
    /**
     * Keys are snake_case while the properties are camelCase, so a field added here must use the
     * identical key in parse or it will always come back as its default.
     */
    fun json(): JSONObject = JSONObject()
        .put("source", source).put("collection", collection).put("mode", mode)
        .put("target", target).put("paused", paused)
        .put("notify_collections", notifyCollections).put("notify_app", notifyApp)
        .put("weather_source", weatherSource).put("weather_delivery", weatherDelivery)
        .put("weather_format", weatherFormat).put("revision", revision)
        .put("weather_city", weatherCity)

    companion object {
        // A missing collection, revision or weather_city becomes the empty string, and a missing
        // paused becomes false, which matches the constructor defaults.
        fun parse(o: JSONObject) = Selection(
            o.optString("source", "day"), o.optString("collection"),
            o.optString("mode", "featured"), o.optString("target", "both"),
            o.optBoolean("paused"), o.optBoolean("notify_collections", true),
            o.optBoolean("notify_app", true), o.optString("weather_source", "game-world"),
            o.optString("weather_delivery", "zip"), o.optString("weather_format", "auto"),
            o.optString("revision"), o.optString("weather_city")
        )
    }
}
