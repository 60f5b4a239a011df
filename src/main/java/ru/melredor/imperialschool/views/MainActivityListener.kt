/*
 * Passes an item selection to the callback only when the position equals the spinner's current
 * selection. Clearing the selection does nothing.
 */
package ru.melredor.imperialschool.views

import android.view.View
import android.widget.AdapterView

class MainActivityListener(private val onSelected: (Int) -> Unit) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent != null && parent.selectedItemPosition == position) onSelected(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
