/*
 * IOException for failed JSON downloads or decompression, optionally wrapping a cause.
 */
package ru.melredor.imperialschool.views

import java.io.IOException

class JsonTransferException(message: String, cause: Throwable? = null) : IOException(message, cause)
