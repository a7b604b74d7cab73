package co.valmera.app.ui.common.pdfview

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import co.valmera.app.R
import co.valmera.app.databinding.ActivityPdfViewerBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.ErrorLogger
import java.io.File

/** Shows a downloaded PDF (PARAM_DOC_FILE): its name, description, page count and first page; a URL opens outside. */
class PdfViewerActivity : BaseActivity() {

    private lateinit var binding: ActivityPdfViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPdfViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvTitle.text = intent.getStringExtra("PARAM_DOC_NAME")
        binding.tvDescription.text = intent.getStringExtra("PARAM_DOC_DESCRIPTION")
        intent.getStringExtra("PARAM_DOC_URL")?.let {
            ErrorLogger.openUrl(this, it)
            finish()
            return
        }
        val file = File(intent.getStringExtra("PARAM_DOC_FILE").orEmpty())
        try {
            PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                binding.tvPages.text = getString(R.string.pdf_page_count, renderer.pageCount)
                renderer.openPage(0).use { page ->
                    val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    binding.ivPage.setImageBitmap(bitmap)
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            binding.tvPages.text = getString(R.string.file_missing_error)
        }
    }
}
