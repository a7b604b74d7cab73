/*
 * Uploads, one at a time, the files of the fields flagged for upload and replaces each field's
 * local path with the uploaded URL. When no flagged fields remain, it passes the whole list to the
 * presenter's saveProfile. Each success clears the field's flag and searches again from the next
 * index.
 */
package co.valmera.app.ui.common.edituserprofile

import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.utils.FileUploadTask
import co.valmera.app.utils.UploadCallback
import java.io.File

/** Uploads the files picked for the section's fields, one after another, then saves the section. */
class SaveProfileTask(
    private val subSections: ArrayList<InfoItemModel>,
    private val presenter: EditProfilePresenter<EditProfileView>,
    private val userId: Int,
) {

    fun execute() = uploadFrom(0)

    private fun uploadFrom(start: Int) {
        // Finds the first field flagged for upload at or after start. The result is null when none
        // remain, including when the list is empty.
        val index = (start until subSections.size).firstOrNull { subSections[it].isUploadFile }
        if (index == null) {
            presenter.saveProfile(subSections, userId)
            return
        }
        val item = subSections[index]
        // The field's value is taken as a local file path; a null value becomes an empty path.
        FileUploadTask(File(item.value.orEmpty()), presenter.getDataManager()).apply {
            setUploadCallback(object : UploadCallback {
                override fun onProgress(progress: Long) {}

                override fun onSuccess(attachment: Attachment) {
                    item.value = attachment.url
                    item.setUploadFile(false)
                    // Continues after the field just uploaded, so each file is uploaded once.
                    uploadFrom(index + 1)
                }

                // A failed upload stops the chain, so the section is not saved.
                override fun onError(exception: Exception) = presenter.onFileUploadFailed()
            })
        }.execute()
    }
}
