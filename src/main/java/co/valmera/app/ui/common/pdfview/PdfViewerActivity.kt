/*
 * Renders every page of a local PDF into bitmaps stacked in a vertical layout, after filling in
 * the name and description from the intent. A PARAM_DOC_URL extra short-circuits this: the URL
 * goes to ErrorLogger.openUrl and the activity finishes without opening any file. Rendering runs
 * in onCreate on the main thread, with one full-size ARGB_8888 bitmap per page and all of them
 * held at once.
 */
package co.valmera.app.ui.common.pdfview

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.WindowManager
import android.widget.ImageView
import co.valmera.app.R
import co.valmera.app.databinding.ActivityPdfViewerBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.ErrorLogger
import java.io.File

/**
 * Shows a downloaded PDF (PARAM_DOC_FILE): its name, description, page count and every page, kept from screenshots when
 * the download recorded it encrypted (PARAM_IS_ENCRYPTED 1); a URL opens outside.
 */
class PdfViewerActivity : BaseActivity() {

    private lateinit var binding: ActivityPdfViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPdfViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Set before any content is shown, so the window is secure from its first frame; any value
        // other than 1 allows screenshots.
        if (intent.getIntExtra("PARAM_IS_ENCRYPTED", 0) == 1) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        binding.tvTitle.text = intent.getStringExtra("PARAM_DOC_NAME")
        binding.tvDescription.text = intent.getStringExtra("PARAM_DOC_DESCRIPTION")
        intent.getStringExtra("PARAM_DOC_URL")?.let {
            ErrorLogger.openUrl(this, it)
            finish()
            return
        }
        // A missing extra becomes an empty path, which fails to open and lands in the catch below.
        val file = File(intent.getStringExtra("PARAM_DOC_FILE").orEmpty())
        try {
            PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                binding.tvPages.text = getString(R.string.pdf_page_count, renderer.pageCount)
                // PdfRenderer allows only one open page at a time, so each page is closed by use
                // before the next one opens.
                for (index in 0 until renderer.pageCount) renderer.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    binding.llPages.addView(ImageView(this).apply { adjustViewBounds = true; setImageBitmap(bitmap) })
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            // Any failure, from a missing file to a corrupt PDF, puts the missing-file message in
            // place of the page count; pages rendered before the failure stay on screen.
            binding.tvPages.text = getString(R.string.file_missing_error)
        }
    }
}
