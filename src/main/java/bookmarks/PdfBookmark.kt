package bookmarks

/** A bookmarked file, by its path. */
class PdfBookmark(val path: String)
