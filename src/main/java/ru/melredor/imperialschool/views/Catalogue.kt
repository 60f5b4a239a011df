package ru.melredor.imperialschool.views

import org.json.JSONArray
import org.json.JSONObject

const val SITE = "https://games.example/assets/arcade/views/"

/**
 * Ids are 1 to 80 characters: a lowercase letter or digit, then those or hyphens.
 */
val packId = Regex("[a-z0-9][a-z0-9-]{0,79}")

val sceneId = Regex("[a-z0-9][a-z0-9-]{0,161}")

val picturePath = Regex("(?:collections/[a-z0-9][a-z0-9-]{0,79}/)?(?:files|previews)/[a-z0-9-]+\\.jpg")

fun requireView(
    ok: Boolean,
    message: String,
) {
    require(ok) { message }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
