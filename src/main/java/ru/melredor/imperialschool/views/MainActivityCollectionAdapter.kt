/*
 * Shows collections as dialog rows of artwork above a two-to-three-line title, marks the one whose
 * id matches the selection, and picks a collection on tap. Artwork is decoded on activity.artwork
 * and posted back to the UI thread. Rows are reused, and the image's tag records which
 * collection's artwork the row holds.
 */
package ru.melredor.imperialschool.views

import android.app.Dialog
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class MainActivityCollectionAdapter(
    private val values: List<Collection>,
    private val activity: MainActivity,
    private val selected: Selection,
    private val dialog: Dialog,
    private val data: Catalogue,
) : BaseAdapter() {
    override fun getCount(): Int = values.size
    override fun getItem(position: Int): Collection = values[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = values[position]
        // New rows get the image as child 0 and the label as child 1. The lookups below rely on
        // that order for reused rows too.
        val row = (convertView as? LinearLayout) ?: activity.column().apply {
            setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8))
            isFocusable = true
            val image = ImageView(activity).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
            activity.addTo(this, image, 0, 170)
            val label = activity.text("", 17f, activity.ink, R.font.oswald_semibold).apply {
                minLines = 2; maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            }
            activity.addTo(this, label, 8)
        }
        row.background = activity.controlShape(if (item.id == selected.collection) activity.line else activity.panel, true)
        row.contentDescription = item.title + if (item.id == selected.collection) ", выбрана" else ""
        row.isSelected = item.id == selected.collection
        (row.getChildAt(1) as TextView).text = item.title
        val image = row.getChildAt(0) as ImageView
        row.setOnClickListener {
            // Taps are ignored while the activity is busy, or once the draft has moved to a
            // different source than the one this list was built for.
            if (!activity.busy && activity.draft.source == selected.source) {
                dialog.dismiss(); activity.selectCollection(item.id)
            }
        }
        // The tag guards against recycled rows receiving another collection's artwork.
        if (image.tag != item.id) {
            image.tag = item.id
            image.scaleType = ImageView.ScaleType.CENTER_INSIDE
            image.setImageResource(R.drawable.ic_launcher_foreground)
            activity.artwork.execute {
                try {
                    val file = CollectionArtwork.file(activity.repo, data, item, selected)
                    val bitmap = file?.let {
                        // inSampleSize comes from CollectionArtwork.sample with 480 as its
                        // argument, which shrinks the bitmap during decoding.
                        val options = BitmapFactory.Options().apply { inSampleSize = CollectionArtwork.sample(it, 480) }
                        BitmapFactory.decodeFile(it.path, options)
                    }
                    activity.runOnUiThread {
                        // The bitmap is shown only if the activity is alive, the dialog is open
                        // and the row still belongs to this item; otherwise it is recycled. Any
                        // failure leaves the placeholder in place.
                        if (!activity.isDestroyed && dialog.isShowing && image.tag == item.id && bitmap != null) {
                            image.scaleType = ImageView.ScaleType.CENTER_CROP
                            image.setImageBitmap(bitmap)
                        } else bitmap?.recycle()
                    }
                } catch (_: Exception) {
                }
            }
        }
        return row
    }
}
