/*
 * An IOException type whose only data is its message text.
 */
package ru.melredor.imperialschool.views

import java.io.IOException

class PublishedAssetChanged(message: String) : IOException(message)
