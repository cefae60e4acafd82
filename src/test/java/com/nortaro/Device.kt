package com.nortaro

import android.content.ContentValues
import android.os.AsyncTask
import android.os.Looper
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.net.URLConnection
import java.nio.file.Files
import java.util.concurrent.FutureTask

/** The device's part under Robolectric: external storage, files in MediaStore, a finished scan. */
object Device {

    /** External storage, with all-files access reading as granted. */
    fun storage() {
        val directory = Files.createTempDirectory("sdcard")
        ShadowEnvironment.setExternalStorageDirectory(directory)
        ShadowEnvironment.addExternalDir(directory.toString())
    }

    /** Copies the file onto the device through MediaStore, with its MIME type and time. */
    fun copy(file: File) = RuntimeEnvironment.getApplication().contentResolver.let {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Documents/")
        // DATE_MODIFIED is in seconds: 1_700_000_060_000 ms is stored as 1_700_000_060.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
        // A name with an unknown extension is stored as text/plain.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.name) ?: "text/plain")
        // insert gives null on failure, and !! then fails the test.
        val row = it.insert(MediaStore.Files.getContentUri("external"), values)!!
        it.openOutputStream(row)!!.use { output -> file.inputStream().use { input -> input.copyTo(output) } }
        row
    }

    /** Waits for the scan that runs as an AsyncTask, then runs what it posted unless told not to. */
    fun idle(posted: Boolean = true) {
        // An empty task queued behind the scan on the serial executor; get() returns only after
        // every earlier task has run.
        FutureTask {}.also { AsyncTask.SERIAL_EXECUTOR.execute(it) }.get()
        // Results the scan posted run only when the main looper idles; posted = false leaves them
        // queued.
        if (posted) shadowOf(Looper.getMainLooper()).idle()
    }
}
