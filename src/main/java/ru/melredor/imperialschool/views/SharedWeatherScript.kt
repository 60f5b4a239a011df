/*
 * Runs shared JavaScript weather and astronomy code in Rhino and returns its result as a JSON
 * string. Each call enters a context, builds a fresh scope and installs a calendar helper. It then
 * evaluates every source and exposes the input as a string. Finally it evaluates one expression
 * chosen by operation. No scope or script state survives between calls, so the sources are
 * re-evaluated every time.
 */
package ru.melredor.imperialschool.views

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

class SharedWeatherScript(private val sources: List<String>) {
    fun call(operation: String, input: JSONObject): String {
        // Optimization level -1 makes Rhino interpret scripts instead of generating JVM bytecode,
        // and the finally block's Context.exit balances this enter even when a script throws.
        val context = Context.enter().apply { optimizationLevel = -1; languageVersion = Context.VERSION_ES6 }
        return try {
            val scope = context.initSafeStandardObjects()
            // calendar(epochMillis, zoneId) returns the local date and time of day in that zone
            ScriptableObject.putProperty(scope, "calendar", object : BaseFunction() {
                override fun call(ctx: Context, sc: Scriptable, self: Scriptable, args: Array<out Any>): Any {
                    // The first argument is truncated to whole epoch milliseconds, and an unknown
                    // zone id makes ZoneId.of throw.
                    val date = Instant.ofEpochMilli(Context.toNumber(args[0]).toLong()).atZone(ZoneId.of(Context.toString(args[1])))
                    // The date is ISO yyyy-MM-dd text, and hour, minute and second are the
                    // zone-local time-of-day numbers.
                    return ctx.newObject(scope).also { result -> mapOf("date" to date.toLocalDate().toString(),"hour" to date.hour,"minute" to date.minute,"second" to date.second).forEach { (name, value) -> ScriptableObject.putProperty(result, name, value) } }
                }
            })
            // Sources run in list order in the same scope, so later ones can use globals defined
            // by earlier ones, and each is labelled by its index in script errors.
            sources.forEachIndexed { index, source -> context.evaluateString(scope, source, "shared-weather-$index", 1, null) }
            ScriptableObject.putProperty(scope, "inputJSON", input.toString())
            // The schedule stub's load always returns null and save discards its argument, so
            // nothing is persisted across calls.
            val expression = when (operation) { "day" -> "ViewsAstronomy.day(v.date,v.city,calendar)"; "city" -> "ViewsOpenMeteo.city(v)"; "search" -> "ViewsOpenMeteo.searchResults(v)"; "normalize" -> "ViewsOpenMeteo.normalize(v.raw,v.city,v.now)"; "schedule" -> "ViewsOpenMeteo.schedule(v.provider,v.city,v.index,v.now,{calendar:calendar,load:function(){return null;},save:function(){}})"; else -> error("Unknown weather operation") }
            Context.toString(context.evaluateString(scope, "var v=JSON.parse(inputJSON);JSON.stringify($expression)", "android-weather", 1, null))
        } finally { Context.exit() }
    }
}
