package reader

import android.content.Context

/** The opened files, most recent first, each once; kept in SharedPreferences across restarts. */
class RecentPdfStore(context: Context) {
    private val preferences = context.getSharedPreferences("recent_pdfs", Context.MODE_PRIVATE)

    fun add(path: String) {
        val paths = list()
        // Removing first moves a reopened path to the front instead of listing it twice.
        paths.remove(path)
        paths.add(0, path)
        // A path holding a newline would read back as two entries.
        preferences.edit().putString(KEY, paths.joinToString("\n")).apply()
    }

    fun list(): MutableList<String> =
        preferences.getString(KEY, "")!!.split("\n").filter { it.isNotEmpty() }.toMutableList()

    private companion object {
        const val KEY = "paths"
    }
}
