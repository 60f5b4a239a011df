@file:JvmName("RefreshWorkerKt")

package ru.melredor.imperialschool.views

import java.io.File
import org.json.JSONObject

/**
 * A missing file or any read or parse failure gives null instead of throwing.
 */
fun Repository.cachedCatalogue(s: Selection): Catalogue? = try {
    if (online(s)) File(root, "catalogue.json").takeIf(File::isFile)?.readText()?.let { Catalogue.parse(JSONObject(it)) }
    else local()
} catch (error: Exception) {
    null
}
