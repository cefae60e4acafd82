/*
 * Opens the file named by the "path" extra with PdfRenderer and lists its pages in a ListView,
 * drawing each page only when the list asks for its row. The renderer is opened once in onCreate,
 * read by the adapter and closed in onDestroy. Opening also shows the interstitial ad that
 * MainActivity holds, at most once, and the bookmark menu item stores the path.
 */
package com.nortaro

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import bookmarks.PdfBookmark
import com.nortaro.database.PDFDatabase
import java.io.File
import java.io.IOException

/** Shows the PDF at the extra "path", its pages one below another. */
class ShowPdfActvity : AppCompatActivity() {

    private var path: String? = null
    private var renderer: PdfRenderer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        path = intent.getStringExtra("path")
        // A missing extra throws here, so callers must pass the path.
        val file = File(path!!)
        try {
            // ParcelFileDescriptor.open throws FileNotFoundException, an IOException, for a
            // missing file, so a file that is gone and a file that is not a PDF both land in the
            // catch.
            renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        } catch (e: IOException) {
            // Gone or not a PDF: RESULT_OK has MainActivity drop the entry.
            Toast.makeText(this, "Cannot open this file", Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        title = file.name
        setContentView(R.layout.activity_show_pdf)
        findViewById<ListView>(R.id.pages)!!.adapter = PageAdapter()
        // Clearing the shared ad after showing it keeps the next viewer from showing it again;
        // with no ad loaded nothing is shown.
        MainActivity.interstitialAd?.show(this)
        MainActivity.interstitialAd = null
    }

    override fun onDestroy() {
        // renderer is still null when opening failed, and onDestroy runs in that case too.
        renderer?.close()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.viewer, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.bookmark) return super.onOptionsItemSelected(item)
        PDFDatabase.getInstance(this).bookmarkDao().insert(PdfBookmark(path!!))
        Toast.makeText(this, "Bookmarked", Toast.LENGTH_SHORT).show()
        return true
    }

    /** Renders each page when the list asks for it, on white. */
    private inner class PageAdapter : BaseAdapter() {

        override fun getCount() = renderer!!.pageCount

        override fun getItem(position: Int) = position

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val page = renderer!!.openPage(position)
            val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // PdfRenderer allows one open page at a time, so each page is closed before the next
            // getView opens another.
            page.close()
            val view = convertView as? ImageView ?: ImageView(this@ShowPdfActvity).apply { adjustViewBounds = true }
            view.setImageBitmap(bitmap)
            return view
        }
    }
}
