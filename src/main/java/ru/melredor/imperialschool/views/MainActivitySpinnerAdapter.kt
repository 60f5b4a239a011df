/*
 * Restyles ArrayAdapter's default TextViews for a spinner. The closed view wraps to at most three
 * lines, with an end ellipsis and an expand icon on the right. Drop-down rows get the panel
 * background, padding and a 48dp minimum height.
 */
package ru.melredor.imperialschool.views

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class MainActivitySpinnerAdapter(
    private val activity: MainActivity,
    source: List<String>,
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, source) {
    /**
     * The casts hold because simple_spinner_item is a TextView, and without
     * setDropDownViewResource the drop-down reuses that layout.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply {
            setTextColor(activity.ink)
            textSize = 15f
            isSingleLine = false
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more, 0)
            compoundDrawablePadding = activity.dp(8)
        }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply {
            setTextColor(activity.ink)
            setBackgroundColor(activity.panel)
            isSingleLine = false
            minimumHeight = activity.dp(48)
            textSize = 15f
            val horizontal = activity.dp(16)
            val vertical = activity.dp(10)
            setPadding(horizontal, vertical, horizontal, vertical)
        }
}
