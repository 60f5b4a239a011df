/*
 * Describes a stored image: its address, pixel size, byte count and SHA-256 string.
 */
package ru.melredor.imperialschool.views

data class ImageFile(
    val url: String,
    val width: Int,
    val height: Int,
    val bytes: Long,
    val sha256: String,
)
