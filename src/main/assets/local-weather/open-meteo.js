// Open-Meteo cities, hourly forecast normalisation and the hourly wallpaper schedule.
var ViewsOpenMeteo = (function () {
    var HOUR = 3600000;

    function text(v) { return typeof v === "string" ? v.trim() : ""; }

    // A normalised city, or null when a field is missing or out of range.
    function city(v) {
        if (!v || typeof v !== "object") return null;
        var name = text(v.name), zone = text(v.timezone), lat = v.latitude, lon = v.longitude;
        if (!name || name.length > 200 || !/^[A-Za-z][A-Za-z0-9_+\-\/]*$/.test(zone) ||
            typeof lat !== "number" || typeof lon !== "number" || !(Math.abs(lat) <= 90) || !(Math.abs(lon) <= 180)) return null;
        var c = { name: name, latitude: lat, longitude: lon, timezone: zone, admin1: text(v.admin1), country: text(v.country) };
        if (v.origin === "device") c.origin = "device";
        return c;
    }

    function required(v) {
        var c = city(v);
        if (!c) throw new Error("Invalid city");
        return c;
    }

    function searchResults(v) {
        var list = v && Array.isArray(v.results) ? v.results : [], out = [];
        for (var i = 0; i < list.length && out.length < 20; i++) {
            var c = city(list[i]);
            if (c) out.push(c);
        }
        return out;
    }

    // Hours must be whole unix seconds, one hour apart, each with a known WMO code.
    function normalize(raw, v, now) {
        var c = required(v), hourly = raw && raw.hourly;
        var times = hourly && hourly.time, codes = hourly && hourly.weather_code;
        if (typeof now !== "number" || !isFinite(now)) throw new Error("Invalid time");
        if (!Array.isArray(times) || !Array.isArray(codes) || times.length !== codes.length || !times.length) {
            throw new Error("Malformed hourly forecast");
        }
        var hours = times.map(function (t, i) {
            if (typeof t !== "number" || Math.floor(t) !== t || (i > 0 && t !== times[i - 1] + 3600)) throw new Error("Malformed hour " + t);
            ViewsWeatherPolicy.weather(codes[i]);
            return { time: t * 1000, weather_code: codes[i] };
        });
        return { fetched_at: now, valid_until: hours[hours.length - 1].time + HOUR, city: c, hours: hours };
    }

    // One interval per provider hour; the sun and the local month are taken at its middle.
    function schedule(provider, v, index, now, host) {
        var c = required(v);
        if (!provider || !Array.isArray(provider.hours)) throw new Error("Malformed provider");
        return {
            intervals: provider.hours.map(function (h) {
                var mid = h.time + HOUR / 2, sun = ViewsAstronomy.sun(mid, c.latitude, c.longitude);
                var time = ViewsWeatherPolicy.timeOfDay(sun.elevation, sun.hourAngle < 0);
                var season = ViewsWeatherPolicy.season(+String(host.calendar(mid, c.timezone).date).slice(5, 7), c.latitude);
                var weather = ViewsWeatherPolicy.weather(h.weather_code);
                var moon = time === "night" ? ViewsAstronomy.moonPhase(mid) : "none";
                var id = season + "-" + time + "-" + weather, key = id + "|" + moon;
                var r = {
                    valid_from: new Date(h.time).toISOString(), valid_until: new Date(h.time + HOUR).toISOString(),
                    season: season, time_of_day: time, weather: weather, moon_phase: moon, state_id: id, status: "not_ready"
                };
                if (index && Object.prototype.hasOwnProperty.call(index, key)) {
                    r.status = "ready";
                    r.file = index[key];
                }
                return r;
            })
        };
    }

    return { city: city, searchResults: searchResults, normalize: normalize, schedule: schedule };
})();
