package reader

import com.nortaro.R

/** The app's own names for its R ids. */
object ResourceIds {
    val tabAll = R.id.tabAll
    val tabRecent = R.id.tabRecent
    val tabBookmarks = R.id.tabBookmarks
    val indicator = R.id.indicator
    val adView = R.id.adView
    val gridView = R.id.gridView
    val privacyPolicy = R.id.privacyPolicy
    val pages = R.id.pages
    val bookmark = R.id.bookmark
}

object ResourceLayouts {
    val activityMain = R.layout.activity_main
    val activityShowPdf = R.layout.activity_show_pdf
    val activityPolicy = R.layout.activity_policy
}

object ResourceMenus {
    val main = R.menu.main
    val viewer = R.menu.viewer
}
