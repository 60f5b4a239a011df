/*
 * Scene data whose phone() returns the largest-area portrait image, throwing when every file is
 * landscape or square.
 */
package ru.melredor.imperialschool.views

data class Scene(val id: String, val collection: String, val title: String, val preview: String, val files: List<ImageFile>) {
    fun phone(): ImageFile = files.filter { it.height > it.width }.maxByOrNull { it.width.toLong() * it.height }
        ?: error("В коллекции нет вертикального изображения: $title")
}
