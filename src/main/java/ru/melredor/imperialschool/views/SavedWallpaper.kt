/*
 * Links a saved file with its image, title, conditions and installed targets.
 */
package ru.melredor.imperialschool.views

import java.io.File

data class SavedWallpaper(val file: File, val image: ImageFile, val title: String, val conditions: List<WallpaperCondition>, val installed: List<String>)
