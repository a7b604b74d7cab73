/*
 * Collects the practice test's question files and marking, then hands them to the host activity
 * through UploadListener. Files picked with the system content picker are kept as local entries
 * with an empty url. The host later puts each uploaded copy back with addAttachment, which swaps
 * it in by local path. When created for editing, the arguments prefill the files and marking
 * fields. Submit passes on only the fields that parse as numbers and then always asks the host to
 * upload.
 */
package co.valmera.app.ui.tutor.createtest.practiceTest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.databinding.FragmentPracticeTestUploadBinding
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.utils.FileUtils
import java.io.File

/**
 * The practice-test (DPP) step: the question-paper files and the marking (marks per correct and wrong answer, maximum
 * marks, number of questions). Submit reports the marking and the files to the host, which uploads the local files.
 */
class PracticeTestQuestionUploadFragment : BaseFragment() {

    interface UploadListener {
        fun setAttachments(attachments: ArrayList<Attachment>)
        fun uploadAttachments()
        fun setNumberOfQuestions(count: Int)
        fun setMaxMarks(d: Double)
        fun setNegativeMarks(d: Double)
        fun setCorrectMarks(d: Double)
    }

    private lateinit var binding: FragmentPracticeTestUploadBinding
    private var listener: UploadListener? = null
    private val attachments = ArrayList<Attachment>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement UploadListener leaves this null, and Submit then does
        // nothing.
        listener = context as? UploadListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPracticeTestUploadBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setUp(view: View) {
        // Attachments are copied from the arguments only into an empty list, so files added since
        // are not doubled if setUp runs again with the same arguments.
        arguments?.let { args ->
            if (attachments.isEmpty()) args.getParcelableArrayList<Attachment>(ARG_ATTACHMENTS)?.let { attachments.addAll(it) }
            // The argument defaults of -1.0 and 0 mark a missing value, so a negative mark or a
            // question count of zero is left blank; maximum marks are never prefilled.
            args.getDouble(ARG_CORRECT, -1.0).takeIf { it >= 0 }?.let { binding.etCorrectMarks.setText(it.toString()) }
            args.getDouble(ARG_INCORRECT, -1.0).takeIf { it >= 0 }?.let { binding.etNegativeMarks.setText(it.toString()) }
            args.getInt(ARG_QUESTIONS).takeIf { it > 0 }?.let { binding.etTotalQuestions.setText(it.toString()) }
        }
        showFiles()
        binding.btnAddFile.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), REQUEST_PICK_FILE)
        }
        binding.btnSubmit.setOnClickListener {
            val listener = listener ?: return@setOnClickListener
            // A field that is empty or not a number is skipped, and its setter is not called.
            binding.etCorrectMarks.text.toString().toDoubleOrNull()?.let { listener.setCorrectMarks(it) }
            binding.etNegativeMarks.text.toString().toDoubleOrNull()?.let { listener.setNegativeMarks(it) }
            binding.etMaxMarks.text.toString().toDoubleOrNull()?.let { listener.setMaxMarks(it) }
            binding.etTotalQuestions.text.toString().toIntOrNull()?.let { listener.setNumberOfQuestions(it) }
            listener.setAttachments(attachments)
            // Upload is requested even when the list is empty.
            listener.uploadAttachments()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK_FILE || resultCode != Activity.RESULT_OK) return
        // A result with no data, or a uri whose path FileUtils cannot resolve, adds nothing.
        val path = data?.data?.let { FileUtils.getPathFromUri(requireContext(), it.toString()) } ?: return
        attachments.add(Attachment().apply {
            url = ""
            localPath = path
            fileName = File(path).name
            format = File(path).extension
        })
        // The picker can return after the view is gone, so the list text is only redrawn when the
        // fragment still has a view.
        if (isAdded && view != null) showFiles()
    }

    /** Puts the uploaded copy of a file in place of its local entry. */
    fun addAttachment(attachment: Attachment) {
        // Entries match only on a non-null, equal local path; an attachment with no match, or with
        // no local path, is appended instead.
        val index = attachments.indexOfFirst { it.localPath != null && it.localPath == attachment.localPath }
        if (index >= 0) attachments[index] = attachment else attachments.add(attachment)
        showFiles()
    }

    private fun showFiles() {
        // A file with no name shows as an empty line.
        binding.tvFiles.text = attachments.joinToString("\n") { it.fileName ?: "" }
    }

    companion object {
        private const val REQUEST_PICK_FILE = 1201

        /** The batch is the one the test is for; this step needs nothing from it. */
        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") batch: BatchBaseModel?) = PracticeTestQuestionUploadFragment()

        private const val ARG_ATTACHMENTS = "attachments"
        private const val ARG_CORRECT = "correct_marks"
        private const val ARG_INCORRECT = "incorrect_marks"
        private const val ARG_QUESTIONS = "questions"

        /** Editing a practice test: the step starts with the test's files, marking and question count. */
        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") batch: BatchBaseModel?, @Suppress("UNUSED_PARAMETER") test: TestBaseModel?,
                        @Suppress("UNUSED_PARAMETER") isEdit: Boolean, @Suppress("UNUSED_PARAMETER") isEditable: Int,
                        attachments: ArrayList<Attachment>?, correctMarks: Double, incorrectMarks: Double, questions: Int) =
            PracticeTestQuestionUploadFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(ARG_ATTACHMENTS, attachments)
                    putDouble(ARG_CORRECT, correctMarks)
                    putDouble(ARG_INCORRECT, incorrectMarks)
                    putInt(ARG_QUESTIONS, questions)
                }
            }
    }
}
