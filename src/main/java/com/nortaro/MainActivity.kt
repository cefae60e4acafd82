/*
 * Lists PDF files on the device in a grid and opens the tapped one in a viewer activity. On
 * creation it checks storage access. If access is granted it runs LoadPdfFilesTask, which queries
 * MediaStore on Android 11+ or walks external storage recursively on older versions. If not, it
 * asks for access and loads the files from the result callback. Three tabs swap what the grid
 * shows: a fresh scan, the RecentPdfStore list, or bookmark paths from the database, and each
 * replaces pdfPaths, the list that grid positions index into. A banner ad appears once loaded, and
 * an interstitial is requested on every onStart into a shared companion field.
 */
package com.nortaro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.nortaro.database.PDFDatabase
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import reader.PdfGridAdapter
import reader.RecentPdfStore
import bookmarks.PdfBookmark
import java.io.File

/**
 * The activity is also the click listener for the three tabs, and onClick tells them apart by view
 * id.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {

    private var gridView: GridView? = null
    private var adapter: PdfGridAdapter? = null
    /**
     * Item clicks index this list by grid position, so it must always be the list the current
     * adapter was built from.
     */
    private var pdfPaths: MutableList<String>? = null
    private var adView: AdView? = null
    /**
     * Captured from tabRecent before any tab is recolored, then used to reset the tabs that are
     * not selected.
     */
    private var defaultTextColor: ColorStateList? = null
    private var tabAll: TextView? = null
    private var tabRecent: TextView? = null
    private var tabBookmarks: TextView? = null
    private var indicator: TextView? = null
    private var database: PDFDatabase? = null
    /**
     * Kept so onClick can cancel a scan that is still running when the user switches away from the
     * All tab.
     */
    private var loadTask: AsyncTask<*, *, *>? = null

    /**
     * Runs the scan off the main thread, with a progress dialog shown from onPreExecute until
     * onPostExecute installs the results.
     */
    private inner class LoadPdfFilesTask : AsyncTask<Void, Void, MutableList<String>?>() {
        private var progressDialog: ProgressDialog? = null
        override fun doInBackground(vararg voids: Void?): MutableList<String>? {
            // From Android 11 on, files are found through MediaStore; older versions walk external
            // storage directly. Each fills a list of its own, which onPostExecute makes pdfPaths.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                scanMediaStore()
            } else {
                val pdfPaths = mutableListOf<String>()
                val extStorageDirectory = Environment.getExternalStorageDirectory()
                // scanDirectoryForPdfs returns the list it was given, so the filled list becomes
                // the task result.
                scanDirectoryForPdfs(extStorageDirectory!!, pdfPaths)
            }
        }

        /**
         * Runs on the main thread and replaces both pdfPaths and the adapter. If the task was
         * cancelled, AsyncTask calls onCancelled instead, so a list another tab installed stays in
         * place.
         */
        override fun onPostExecute(result: MutableList<String>?) {
            pdfPaths = result
            adapter = PdfGridAdapter(this@MainActivity, result!!)
            gridView!!.adapter = adapter
            progressDialog!!.dismiss()
            super.onPostExecute(result)
        }

        override fun onPreExecute() {
            progressDialog = ProgressDialog(this@MainActivity)
            progressDialog?.setMessage("Loading Pdf files..")
            progressDialog?.show()
            super.onPreExecute()
        }
    }

    /**
     * When access is missing, nothing is loaded here; loading happens later in onActivityResult or
     * onRequestPermissionsResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        database = PDFDatabase.getInstance(this)
        tabAll = findViewById(R.id.tabAll)
        tabRecent = findViewById(R.id.tabRecent)
        tabBookmarks = findViewById(R.id.tabBookmarks)
        tabAll?.setOnClickListener(this)
        tabRecent?.setOnClickListener(this)
        tabBookmarks?.setOnClickListener(this)
        indicator = findViewById(R.id.indicator)
        defaultTextColor = tabRecent?.textColors
        supportActionBar!!.elevation = 0f
        adView = findViewById(R.id.adView)
        val ad = AdRequest.Builder()
            .build()
        adView!!.loadAd(ad)
        // The banner keeps the visibility the layout gives it until an ad loads, and only then is
        // made visible.
        adView!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adView!!.visibility = View.VISIBLE
            }
        }
        gridView = findViewById(R.id.gridView)
        gridView!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                onGridItemClick(parent, view, position, id)
            }
        if (!hasStoragePermission()) requestStoragePermission() else loadPdfFiles()


    }

    /**
     * Queries external MediaStore files with MIME type application/pdf, newest modification first.
     * Each row's _ID is appended to the content URI and resolved to a file path through
     * getPathFromUri, which costs one extra query per row.
     */
    private fun scanMediaStore(): MutableList<String>? {
        val pdfPaths: MutableList<String>? = mutableListOf()
        val field = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.SIZE
        )
        val selection =
            MediaStore.Files.FileColumns.MIME_TYPE + " IN ('" + "application/pdf" + "')"
        val selectedOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
        val cursor = contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            field,
            selection,
            null,
            selectedOrder
        )
        // The do-while visits each row once after moveToFirst. An empty result skips the loop and
        // returns an empty list.
        if (cursor!!.count > 0) {
            cursor.moveToFirst()
            do {
                val dataIdColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val dataId: Uri = Uri.withAppendedPath(
                    MediaStore.Files.getContentUri("external"),
                    cursor.getString(dataIdColumnIndex)
                )
                val path = getPathFromUri(dataId)
                val file = File(path)
                // Rows whose path no longer points at an existing file are left out.
                if (file.exists()) {
                    pdfPaths?.add(path)
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return pdfPaths
    }

    private fun loadPdfFiles() {
        loadTask = LoadPdfFilesTask().execute()
    }

    /**
     * Android 11+ needs all-files access; older versions need both the read and the write runtime
     * permission granted.
     */
    private fun hasStoragePermission(): Boolean {
        var permissionGranted = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionGranted = Environment.isExternalStorageManager();
        } else {
            val result =
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            val result1 =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            permissionGranted =
                result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED
        }
        return permissionGranted
    }

    /**
     * Reads the DATA column for a single content URI. Any failure, such as no row or a missing
     * column, is caught and logged, and the initial value is returned instead.
     */
    private fun getPathFromUri(uri: Uri): String {
        var filePath: String = ""
        var cursor: Cursor? = null
        try {
            val proj = arrayOf(MediaStore.Files.FileColumns.DATA)
            val resolver = contentResolver
            cursor = resolver?.query(uri, proj, null, null, null)
            val column_index: Int = cursor!!.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
            cursor.moveToFirst()
            filePath = cursor.getString(column_index)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return filePath
    }


    companion object {
        // Most recently loaded interstitial ad, or null
        @JvmField
        var interstitialAd: InterstitialAd? = null
    }

    /**
     * Loading is asynchronous: the callback stores the ad on success and clears it on failure, so
     * the field reflects the latest outcome. Exceptions thrown while starting the load are logged
     * and otherwise ignored.
     */
    private fun loadInterstitialAd() {
        try {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                "YOUR_AD_UNIT_ID",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Grid position last opened, or -1 before any click; onActivityResult removes that entry when
     * the viewer returns RESULT_OK.
     */
    private var selectedPosition = -1
    private fun onGridItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
        selectedPosition = position
        // The path is recorded as recent before the viewer starts. Request code 99 routes the
        // viewer's result to onActivityResult.
        RecentPdfStore(this).add(pdfPaths!![position])
        val intent = Intent(this@MainActivity, ShowPdfActvity::class.java)
        intent.putExtra("path", pdfPaths!![position])
        startActivityForResult(intent, 99)
    }

    /**
     * Runs each time the activity becomes visible, so a new interstitial is requested on every
     * return to it.
     */
    override fun onStart() {
        super.onStart()
        loadInterstitialAd()
    }

    /**
     * On Android 11+ this opens the system screen for this app's all-files access and falls back
     * to the general all-files screen if that intent throws; both use request code 1. Older
     * versions request read and write permissions with code 2.
     */
    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                startActivityForResult(intent, 1)
            } catch (e: Exception) {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                startActivityForResult(intent, 1)
            }
        } else {
            //below android 11=======
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), 2
            )
        }
    }


    /**
     * Depth-first walk that adds the absolute path of every file whose name ends in ".pdf". The
     * match is case-sensitive, so "A.PDF" is skipped. Unreadable directories give null from
     * listFiles, which orEmpty turns into no children. One list is passed down and returned, so
     * all levels collect into it; by default that list is the activity's pdfPaths.
     */
    fun scanDirectoryForPdfs(directory: File, pdfPaths: MutableList<String>? = this.pdfPaths): MutableList<String>? {
        for (element in directory.listFiles().orEmpty()) {
            if (element.isDirectory) {
                scanDirectoryForPdfs(element, pdfPaths)
            } else {
                val fileName = element.name
                if (fileName.endsWith(".pdf")) {
                    pdfPaths!!.add(element.absolutePath)
                }
            }
        }
        return pdfPaths
    }

    /**
     * Code 1 comes back from the settings screen: with access granted the files load, otherwise a
     * toast shows and the activity closes. Code 99 comes back from the viewer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    loadPdfFiles()
                } else {
                    Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }
            }
        } else if (requestCode == 99) {
            // Drop the opened entry when the viewer returns RESULT_OK
            if (resultCode == Activity.RESULT_OK) {
                // Removes the entry from pdfPaths, the same list object passed to the current
                // adapter, then tells the adapter to redraw without rebuilding it.
                pdfPaths?.removeAt(selectedPosition)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Results arrive in request order, read first and write second, and both must be
            // granted or the activity closes. An empty array, as from an interrupted request, does
            // nothing.
            2 -> if (grantResults.isNotEmpty()) {
                val read = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val write = grantResults[1] == PackageManager.PERMISSION_GRANTED
                if (read && write) {
                    loadPdfFiles()
                } else {
                    Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }
            }
        }
    }

    /**
     * Each tab rebuilds the grid's source and slides the indicator to its slot. The offsets are
     * all measured from tabRecent's width: 0 for All, one width for Recent, two for Bookmarks, so
     * a 360 px tab puts Bookmarks at x = 720.
     */
    override fun onClick(view: View) {
        var positionX: Int = 0
        val id = view.id
        if (id == R.id.tabAll) {
            loadPdfFiles()
            positionX = 0
            indicator!!.animate().x(positionX.toFloat()).setDuration(150)

            // Update text color
            tabAll?.setTextColor(Color.WHITE)
            tabRecent!!.setTextColor(defaultTextColor)
            tabBookmarks!!.setTextColor(defaultTextColor)
            // All returns before the cancel below, because it has just started the scan that
            // should run.
            return
        } else if (id == R.id.tabRecent) {
            pdfPaths = RecentPdfStore(this).list()
            adapter = PdfGridAdapter(this, pdfPaths!!)
            gridView!!.adapter = adapter
            tabAll!!.setTextColor(defaultTextColor)
            tabRecent?.setTextColor(Color.WHITE)
            tabBookmarks!!.setTextColor(defaultTextColor)
            positionX = tabRecent!!.width
        } else if (id == R.id.tabBookmarks) {
            // If the DAO returns null, the grid and pdfPaths stay as they were, yet the Bookmarks
            // tab is still highlighted.
            val pdfBookmarks: List<PdfBookmark>? = database?.bookmarkDao()?.all
            if (pdfBookmarks != null) {
                pdfPaths = ArrayList()
                for (pdfBookmark in pdfBookmarks) {
                    pdfPaths!!.add(pdfBookmark.path)
                }
                adapter = PdfGridAdapter(this, pdfPaths!!)
                gridView!!.adapter = adapter
            }
            tabAll!!.setTextColor(defaultTextColor)
            tabBookmarks?.setTextColor(Color.WHITE)
            tabRecent!!.setTextColor(defaultTextColor)
            positionX = tabRecent!!.width * 2
        } else {
            return
        }
        // A scan still running would put the All tab's list over this one when it ends.
        loadTask?.cancel(false)
        indicator!!.animate().x(positionX.toFloat()).setDuration(150)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the privacy policy item is handled here; every other item goes to the superclass.
        return if (item.itemId == R.id.privacyPolicy) {
            val intent = Intent(this, AndroidCandyPolicy::class.java)
            startActivity(intent)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
