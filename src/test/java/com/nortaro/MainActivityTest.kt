/*
 * Drives MainActivity under Robolectric: each test copies files into MediaStore through Device,
 * starts the activity, waits for its background scan, then reads the grid, taps tabs or opens
 * entries into ShowPdfActvity and checks toasts, results and listed names. Recents and bookmarks
 * outlast a fresh start() within a test.
 */
package com.nortaro

import android.app.Activity
import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.GridView
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun storage() = Device.storage()

    /** Copies a new file onto the device, each a minute newer than the one before. */
    private fun copy(name: String, text: String = "%PDF-1.4 << /Type /Page >>") =
        Device.copy(folder.newFile(name).apply {
            writeText(text)
            // folder.root already holds the new file, so the first copied file gets
            // 1_700_000_000_000 + 60_000 ms and each later one 60 s more, making the last copied
            // the newest.
            setLastModified(1_700_000_000_000 + 60_000L * folder.root.list()!!.size)
        })

    /**
     * setup() runs create through resume, and Device.idle() then finishes the scan and runs its
     * posted results, so the grid is filled on return.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Device.idle() }

    /** A file's name as it was copied (MediaStore adds a "-number" suffix). */
    private fun name(path: Any) = File(path.toString()).name.substringBefore('-')

    private fun MainActivity.names(): List<String> {
        val grid = findViewById<GridView>(R.id.gridView)!!
        return (0 until grid.count).map { name(grid.getItemAtPosition(it)) }
    }

    private fun MainActivity.tap(tab: Int) = findViewById<View>(tab)!!.performClick()

    /** Taps the grid's entry and runs the viewer on the intent that it starts. */
    private fun MainActivity.open(position: Int): ShowPdfActvity {
        val grid = findViewById<GridView>(R.id.gridView)!!
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, position.toLong())
        // Each open must be a startActivityForResult with request code 99; if nothing was started
        // this is null and the test fails.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(99, started.requestCode)
        return Robolectric.buildActivity(ShowPdfActvity::class.java, started.intent).setup().get()
    }

    @Test
    fun allTabListsThePdfsAndReloadsWithoutDoubles() {
        copy("older.pdf")
        copy("notes.txt", "text")
        copy("newer.pdf")
        val main = start()
        // notes.txt is left out as not a PDF, and the newer file comes first.
        assertEquals(listOf("newer", "older"), main.names())
        File(main.findViewById<GridView>(R.id.gridView)!!.getItemAtPosition(0) as String).delete()
        main.tap(R.id.tabAll)
        Device.idle(posted = false) // a tap before the reload shows opens the file on screen
        // The stale list still holds both entries, so position 1 is older.
        assertEquals("older", name(main.open(1).title))
        Device.idle()
        // After the posted reload the deleted file is gone and older is not listed twice.
        assertEquals(listOf("older"), main.names())
    }

    @Test
    fun withoutAllFilesAccessTheAppAsksThenClosesOrLoads() {
        copy("one.pdf")
        val app = RuntimeEnvironment.getApplication()
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // The first round leaves access denied after the settings screen, the second grants it.
        for (mode in listOf(AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED)) {
            // Each round starts denied, so starting the activity sends the user to the all-files
            // access screen.
            appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
            val main = start()
            val settings = shadowOf(main).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
            appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
            // The result code is a cancel both times, so the outcome rests on the app op alone.
            shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
            Device.idle()
            if (mode == AppOpsManager.MODE_ERRORED) {
                assertEquals("Allow permission for storage access!", ShadowToast.getTextOfLatestToast())
                assertTrue(main.isFinishing)
            } else {
                assertEquals(listOf("one"), main.names())
            }
        }
    }

    @Test
    fun scanDirectoryForPdfsWalksNestedFolders() {
        val main = start()
        File(folder.newFolder("a", "b"), "deep.pdf").createNewFile()
        File(folder.root, "a/top.pdf").createNewFile()
        File(folder.root, "a/b/skip.txt").createNewFile()
        val found = main.scanDirectoryForPdfs(File(folder.root, "a"))!!.map { File(it).name }
        assertEquals(setOf("deep.pdf", "top.pdf"), found.toSet())
    }

    @Test
    fun tappingAPdfOpensItsPagesAfterTheInterstitial() {
        // The /Pages object is not a page and /Type/Page without a space is one, so the file has
        // two pages.
        copy("two.pdf", "%PDF-1.4 << /Type /Pages /Kids [3 0 R 4 0 R] >> << /Type /Page >> << /Type/Page >>")
        val viewer = start().open(0)
        assertEquals("two", name(viewer.title))
        assertEquals(2, viewer.findViewById<ListView>(R.id.pages)!!.adapter.count)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun anUnreadableFileIsDroppedFromTheList() {
        copy("good.pdf")
        // bad.pdf is newer, so it sits at position 0.
        copy("bad.pdf", "not a pdf")
        val main = start()
        val viewer = main.open(0)
        assertEquals("Cannot open this file", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).resultCode)
        // Feeds the viewer's result back to the list by hand.
        shadowOf(main).receiveResult(viewer.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("good"), main.names())
    }

    @Test
    fun recentTabListsTheOpenedFilesLastFirst() {
        copy("a.pdf")
        copy("b.pdf")
        var main = start()
        // b is newest at position 0, so this opens a, then b, then a again.
        main.open(1)
        main.open(0)
        main.open(1)
        main = start()
        main.tap(R.id.tabRecent)
        assertEquals(listOf("a", "b"), main.names())
        assertEquals("b", name(main.open(1).title))
    }

    @Test
    fun bookmarksTabListsEachBookmarkedFileOnce() {
        copy("a.pdf")
        copy("b.pdf")
        var main = start()
        main.tap(R.id.tabBookmarks)
        // No bookmarks yet, so the tab shows an empty grid.
        assertEquals(listOf<String>(), main.names())
        main.tap(R.id.tabAll)
        // Switches back to all files and waits for the scan, so positions 0 and 1 are b and a.
        Device.idle()
        // Bookmarks a, b, then a again; the repeated a is ignored and keeps its first place.
        for (position in listOf(1, 0, 1)) shadowOf(main.open(position)).clickMenuItem(R.id.bookmark)
        assertEquals("Bookmarked", ShadowToast.getTextOfLatestToast())
        main = start()
        main.tap(R.id.tabBookmarks)
        assertEquals(listOf("a", "b"), main.names())
        assertEquals("b", name(main.open(1).title))
    }

    @Test
    fun menuOpensThePrivacyPolicy() {
        val main = start()
        shadowOf(main).clickMenuItem(R.id.privacyPolicy)
        val intent = shadowOf(main).nextStartedActivity
        val policy = Robolectric.buildActivity(AndroidCandyPolicy::class.java, intent).setup().get()
        assertTrue(policy.supportActionBar!!.isShowing)
        assertTrue(shadowOf(policy.window.decorView).innerText().contains("ads"))
    }
}
