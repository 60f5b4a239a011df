/*
 * Renders the main screen to a PNG. After MainActivity's startup work finishes, the scroll view's
 * content is measured again at its full natural height and laid out, so parts below the visible
 * window are drawn into the bitmap too.
 */
package ru.melredor.imperialschool.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ScrollView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test (surefire leaves it out): brings the stub server up, opens
 * MainActivity under Robolectric, prints what the screen shows and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        Host.server()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.until { !screen.busy }
        val root = screen.window.decorView
        println("=== Main screen ===\n" + Host.texts(root) + "\n===================")
        val content = Host.views(root).filterIsInstance<ScrollView>().first().getChildAt(0)
        // At least 1080 pixels wide, so the image keeps a minimum width even when the window is
        // laid out narrower.
        val width = root.width.coerceAtLeast(1080)
        // UNSPECIFIED height lets the content take its whole height instead of the window's.
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        content.layout(0, 0, width, content.measuredHeight)
        val bitmap = Bitmap.createBitmap(width, content.measuredHeight, Bitmap.Config.ARGB_8888)
        // Filled with an opaque background first, so areas the views leave undrawn are not
        // transparent in the PNG.
        bitmap.eraseColor(0xFFF4F1EA.toInt())
        content.draw(Canvas(bitmap))
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
