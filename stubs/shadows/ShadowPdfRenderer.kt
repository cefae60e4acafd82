/*
 * Stand-in for the platform's PDF renderer under Robolectric, which has no pdfium behind
 * android.graphics.pdf.PdfRenderer; a renderer is not rebuilt. Robolectric shadows, registered
 * in robolectric.properties: the file is read, one that does not begin with %PDF- throws
 * IOException as the real renderer does, the pages are the file's page objects, and render draws
 * nothing.
 */
package shadows

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import java.io.IOException

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private var pageCount = 0

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val text = ParcelFileDescriptor.AutoCloseInputStream(input).use { String(it.readBytes(), Charsets.ISO_8859_1) }
        if (!text.startsWith("%PDF-")) throw IOException("not a PDF file")
        pageCount = Regex("/Type\\s*/Page\\b").findAll(text).count()
    }

    @Implementation
    fun getPageCount() = pageCount

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = Shadow.newInstance(
        PdfRenderer.Page::class.java, arrayOf(PdfRenderer::class.java, Int::class.java), arrayOf(renderer, index))

    @Implementation
    fun close() {}
}

/** A US Letter page in points. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {}

    /**
     * Every page is 612 by 792 here; the real renderer reports each page's own size.
     */
    @Implementation
    fun getWidth() = 612

    @Implementation
    fun getHeight() = 792

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

    @Implementation
    fun close() {}
}
