// Weather category from a WMO code, time of day from the sun, season from the local month.
var ViewsWeatherPolicy = (function () {
    var codes = {};
    var groups = {
        "clear": [0], "partly-cloudy": [1, 2], "overcast": [3], "fog": [45, 48], "drizzle": [51, 53, 55],
        "freezing-precipitation": [56, 57, 66, 67], "rain": [61, 63, 80, 81], "heavy-rain": [65, 82],
        "snow": [71, 73, 77, 85], "heavy-snow": [75, 86], "thunderstorm": [95], "thunderstorm-hail": [96],
        "severe-thunderstorm": [99]
    };
    Object.keys(groups).forEach(function (name) {
        groups[name].forEach(function (code) { codes[code] = name; });
    });

    function weather(code) {
        if (typeof code !== "number" || !Object.prototype.hasOwnProperty.call(codes, code)) throw new Error("Unknown WMO code " + code);
        return codes[code];
    }

    // Twilight band -6..+6 degrees is dawn before solar noon and dusk after it.
    function timeOfDay(elevation, morning) {
        return elevation < -6 ? "night" : elevation > 6 ? "day" : morning ? "dawn" : "dusk";
    }

    // month 1..12; the southern hemisphere is shifted by half a year.
    function season(month, latitude) {
        var i = Math.floor((month % 12) / 3);
        return ["winter", "spring", "summer", "autumn"][latitude < 0 ? (i + 2) % 4 : i];
    }

    return { weather: weather, timeOfDay: timeOfDay, season: season };
})();
