/*
 * A titled group of saved wallpapers whose warning is empty by default.
 */
package ru.melredor.imperialschool.views

data class SavedWallpaperList(val title: String, val items: List<SavedWallpaper>, val warning: String = "")
