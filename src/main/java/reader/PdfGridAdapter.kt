/*
 * Shows each path in the list it is given as a padded text cell with just the file name, keeping
 * the caller's list itself rather than a copy; getItem hands back the full path.
 */
package reader

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import java.io.File

/** Grid cells over the very list it is handed, each showing the file's name. */
class PdfGridAdapter(private val context: Context, private val paths: MutableList<String>) : BaseAdapter() {

    override fun getCount() = paths.size

    override fun getItem(position: Int) = paths[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView as? TextView ?: TextView(context).apply { setPadding(24, 48, 24, 48) }
        view.text = File(paths[position]).name
        return view
    }
}
