/*
 * Finds a preview image file for a collection and works out a power-of-two sample size for
 * decoding it. A dynamic collection uses a cached frame. A weather collection copies a bundled
 * sample from assets into the cache. A scheduled collection uses a downloaded phone file when
 * offline and fetches the scene preview when online.
 */
package ru.melredor.imperialschool.views

import android.graphics.BitmapFactory
import java.io.File
import java.security.MessageDigest
import kotlin.math.max
import org.json.JSONObject

object CollectionArtwork {
    fun sample(file: File, edge: Int): Int {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        var size = 1
        // Only the bounds are read here. For example, 3000 px with an edge of 1000 gives 4,
        // because 3000/2 is 1500, which is still above 1000.
        while (max(options.outWidth, options.outHeight) / size > edge) size *= 2
        return size
    }

    fun file(repo: Repository, data: Catalogue, c: Collection, s: Selection): File? = when {
        c.dynamic != null -> {
            val preview = s.copy(collection = c.id, mode = "auto")
            val frame = Dynamic.cached(repo, c.dynamic, preview) ?: return null
            val image = Dynamic.path(repo, Dynamic.image(frame, c.dynamic, preview))
            image.takeIf { it.isFile }
        }
        c.weather != null -> {
            val text = repo.context.assets.open("preview-samples/index.json").bufferedReader().use { it.readText() }
            val item = JSONObject(text).getJSONArray("samples").objects().firstOrNull { it.optString("collection_id") == c.id } ?: return null
            val name = item.getString("file")
            requireView(name.matches(Regex("[a-z0-9-]+\\.(?:png|jpg)")), "Неверное превью")
            val output = File(repo.context.cacheDir, "collection-previews/$name")
            // The asset is copied only when the cached file is missing, so later calls reuse it.
            if (!output.isFile) Net.atomic(output, repo.context.assets.open("preview-samples/$name").use { it.readBytes() })
            output
        }
        else -> {
            val scene = try {
                data.choose(c.id, c.modes().first())
            } catch (e: Exception) {
                // If choosing a scene for the first mode throws, this falls back to any scene of
                // the collection that has a portrait file.
                data.scenes.firstOrNull { item -> item.collection == c.id && item.files.any { file -> file.height > file.width } }
            } ?: return null
            if (!repo.online(s)) File(repo.root, scene.phone().url).takeIf { it.isFile }
            else {
                // The cache file is named by the SHA-256 of the preview path, so each distinct
                // preview is downloaded only once.
                val digest = MessageDigest.getInstance("SHA-256").digest(scene.preview.toByteArray()).joinToString("") { "%02x".format(it) }
                val output = File(repo.context.cacheDir, "collection-previews/$digest.jpg")
                if (!output.isFile) Net.atomic(output, Net.get("$SITE${scene.preview}", 5_000_000))
                output
            }
        }
    }
}
