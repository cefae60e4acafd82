package com.nortaro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.GridView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start (README): the app in Robolectric, its host, on the files of the folder -Dpdfs. Prints
 * what the grid shows and saves the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        Device.storage()
        // Without -Dpdfs, getProperty gives null and File throws. Sorting fixes the copy order,
        // which listFiles leaves open.
        File(System.getProperty("pdfs")).listFiles()!!.sorted().forEach { Device.copy(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the scan and its posted result before the grid is read.
        Device.idle()
        val grid = activity.findViewById<GridView>(R.id.gridView)!!
        for (position in 0 until grid.count) println("grid: " + grid.getItemAtPosition(position))
        val window = activity.window.decorView
        // setup() has laid out the window; a zero size would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory, and target must exist.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
