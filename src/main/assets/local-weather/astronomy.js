// Sun position (NOAA formulas), sun events of a local day and the moon phase.
var ViewsAstronomy = (function () {
    var RAD = Math.PI / 180, DAY = 86400000, HOUR = 3600000;
    var SYNODIC = 29.530588853, NEW_MOON = Date.UTC(2000, 0, 6, 18, 14);
    var PHASES = ["new_moon", "waxing_crescent", "first_quarter", "waxing_gibbous",
        "full_moon", "waning_gibbous", "last_quarter", "waning_crescent"];

    function sin(d) { return Math.sin(d * RAD); }
    function cos(d) { return Math.cos(d * RAD); }

    // Geometric elevation (degrees) and hour angle (degrees, negative before solar noon).
    function sun(ms, latitude, longitude) {
        var t = (ms / DAY + 2440587.5 - 2451545) / 36525;
        var l0 = (280.46646 + t * (36000.76983 + t * 0.0003032)) % 360;
        var m = 357.52911 + t * (35999.05029 - t * 0.0001537);
        var e = 0.016708634 - t * (0.000042037 + t * 0.0000001267);
        var c = sin(m) * (1.914602 - t * (0.004817 + t * 0.000014)) + sin(2 * m) * (0.019993 - t * 0.000101) + sin(3 * m) * 0.000289;
        var omega = 125.04 - 1934.136 * t;
        var lambda = l0 + c - 0.00569 - 0.00478 * sin(omega);
        var epsilon = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60 + 0.00256 * cos(omega);
        var declination = Math.asin(sin(epsilon) * sin(lambda)) / RAD;
        var y = Math.pow(Math.tan(epsilon * RAD / 2), 2);
        // Equation of time in minutes
        var eot = 4 / RAD * (y * sin(2 * l0) - 2 * e * sin(m) + 4 * e * y * sin(m) * cos(2 * l0) -
            0.5 * y * y * sin(4 * l0) - 1.25 * e * e * sin(2 * m));
        var minutes = ((ms % DAY) + DAY) % DAY / 60000;
        var hourAngle = (((minutes + eot + 4 * longitude) / 4 - 180) % 360 + 540) % 360 - 180;
        var z = sin(latitude) * sin(declination) + cos(latitude) * cos(declination) * cos(hourAngle);
        return { elevation: Math.asin(Math.max(-1, Math.min(1, z))) / RAD, hourAngle: hourAngle };
    }

    function moonPhase(ms) {
        var age = (((ms - NEW_MOON) / DAY) % SYNODIC + SYNODIC) % SYNODIC;
        return PHASES[Math.floor(age / SYNODIC * 8 + 0.5) % 8];
    }

    // Epoch ms of local midnight of "YYYY-MM-DD" in zone; two passes settle DST offsets.
    function midnight(date, zone, calendar) {
        if (!/^\d{4}-\d{2}-\d{2}$/.test(date)) throw new Error("Invalid date " + date);
        var p = date.split("-"), wall = Date.UTC(+p[0], p[1] - 1, +p[2]), t = wall;
        for (var i = 0; i < 2; i++) {
            var c = calendar(t, zone), d = String(c.date).split("-");
            t = wall - (Date.UTC(+d[0], d[1] - 1, +d[2], c.hour, c.minute, c.second) - t);
        }
        return t;
    }

    // First moment in [from, to) when the elevation crosses height upwards (up) or downwards.
    function crossing(from, to, city, height, up) {
        function above(t) { return sun(t, city.latitude, city.longitude).elevation >= height; }
        for (var a = from; a < to; a += 600000) {
            var b = Math.min(a + 600000, to);
            if (above(a) !== up && above(b) === up) {
                for (var i = 0; i < 20; i++) {
                    var mid = (a + b) / 2;
                    if (above(mid) === up) b = mid; else a = mid;
                }
                return Math.round(b);
            }
        }
        return null;
    }

    function day(date, city, calendar) {
        var start = midnight(date, city.timezone, calendar);
        var p = date.split("-");
        var end = midnight(new Date(Date.UTC(+p[0], p[1] - 1, +p[2] + 1)).toISOString().slice(0, 10), city.timezone, calendar);
        return {
            date: date,
            dawn: crossing(start, end, city, -6, true),
            sunrise: crossing(start, end, city, -0.833, true),
            sunset: crossing(start, end, city, -0.833, false),
            dusk: crossing(start, end, city, -6, false),
            moon_phase: moonPhase(start + 12 * HOUR)
        };
    }

    return { sun: sun, moonPhase: moonPhase, day: day };
})();
