/*
 * Downloads current weather, stores a placeholder pair when the stored one no longer matches, then
 * downloads the forecast, checks that both agree and stores them together. Stopped is checked
 * after each download.
 */
package ru.melredor.imperialschool.views

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

@Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
fun Repository.refreshWeatherPair(
    c: JSONObject,
    s: Selection,
    stopped: () -> Boolean = { false },
    load: (String) -> JSONObject,
): JSONObject? {
    val source = Weather.source(c, s.weatherSource)
    val format = Weather.format(c, s)
    val stored = weatherPair(c, s)
    val currentDocument = load(source.getString("current_url"))
    val fresh = Weather.current(currentDocument, c, s.weatherSource)
    if (stopped()) return null
    val storedCurrent = stored?.optJSONObject("current")
    // A missing stored pair, a change in identity or timezone, or unavailable fresh data triggers
    // the placeholder, so the old forecast is not kept beside new current data.
    if (storedCurrent == null ||
        !Weather.identity(storedCurrent, fresh) ||
        storedCurrent.optString("timezone") != fresh.optString("timezone") ||
        fresh.optString("status") == "unavailable") {
        storePair(
            c,
            s,
            fresh,
            JSONObject(fresh.toString())
                .put("document_type", "weather-forecast")
                .put("format", format)
                .put("status", "unavailable"),
        )
    }
    val forecast = Weather.forecast(load(source.getJSONObject("forecasts").getString(format)), c, s.weatherSource, format)
    // Timezones must agree unless the forecast itself is unavailable.
    requireView(
        Weather.identity(fresh, forecast) &&
            (forecast.optString("status") == "unavailable" ||
                fresh.optString("timezone") == forecast.optString("timezone")),
        "Погодные данные на сайте обновляются. Повторю загрузку.",
    )
    if (stopped()) return null
    storePair(c, s, fresh, forecast)
    return weatherPair(c, s)
}
