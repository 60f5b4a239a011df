/*
 * Finds the single ZIP download for a plain scheduled collection in the catalogue, checks its
 * description and turns it into a JSON object.
 */
package ru.melredor.imperialschool.views

import org.json.JSONObject

data class CollectionArchive(val collection: String, val title: String, val url: String, val bytes: Long, val sha256: String) {
    fun json(): JSONObject = JSONObject()
        .put("collection", collection)
        .put("title", title)
        .put("url", url)
        .put("bytes", bytes)
        .put("sha256", sha256)

    companion object {
        fun find(data: Catalogue, id: String): CollectionArchive? {
            // Weather and dynamic collections have no archive, so for them, as for an unknown id,
            // this returns null.
            val collection = data.collections.firstOrNull { it.id == id && it.weather == null && it.dynamic == null } ?: return null
            val downloads = data.downloads.filter {
                // A download matches either by the id collection-<id> or by its collection field
                // together with the zip format.
                it.optString("id") == "collection-$id" || (it.optString("collection") == id && it.optString("format") == "zip")
            }
            if (downloads.isEmpty()) return null
            // Two or more matches fail here instead of one being picked; no match has already
            // returned null.
            requireView(downloads.size == 1, "Неоднозначный ZIP коллекции")
            val item = downloads.single()
            val url = item.getString("url")
            val bytes = item.getLong("bytes")
            val sha = item.getString("sha256")
            // Only a downloads/ zip name, a size from 1 byte to 1,000,000,000 bytes and a
            // 64-character lowercase hex digest pass this check.
            requireView(packId.matches(id) && url.matches(Regex("downloads/[a-zA-Z0-9._-]+\\.zip")) && bytes in 1..1_000_000_000 && sha.matches(Regex("[a-f0-9]{64}")), "Неверное описание ZIP коллекции")
            return CollectionArchive(id, collection.title, url, bytes, sha)
        }
    }
}
