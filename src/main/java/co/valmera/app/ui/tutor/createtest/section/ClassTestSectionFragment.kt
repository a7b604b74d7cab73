package co.valmera.app.ui.tutor.createtest.section

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.databinding.FragmentClassTestSectionBinding
import co.valmera.app.ui.base.BaseFragment

/**
 * The last step of a class (offline) test: optional sections, each a name and its marks, and the test's total marks.
 * Submit hands the sections (null when none were added), the total as typed and whether there are sections to the host.
 */
class ClassTestSectionFragment : BaseFragment() {

    interface ClassTestListener {
        fun onSectionsSubmitted(list: ArrayList<TestSections>?, totalMarks: String, flag: Boolean)
    }

    private lateinit var binding: FragmentClassTestSectionBinding
    private var listener: ClassTestListener? = null
    private val sections = ArrayList<TestSections>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? ClassTestListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentClassTestSectionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setUp(view: View) {
        binding.btnAddSection.setOnClickListener { addSection() }
        binding.btnSubmit.setOnClickListener {
            listener?.onSectionsSubmitted(if (sections.isEmpty()) null else sections,
                binding.etTotalMarks.text.toString().trim(), sections.isNotEmpty())
        }
    }

    /** Adds the typed section when it has a name and positive whole marks, and adds its marks to the total. */
    private fun addSection() {
        val name = binding.etSectionName.text.toString().trim()
        val marks = binding.etSectionMarks.text.toString().trim().toIntOrNull()
        if (name.isEmpty() || marks == null || marks <= 0) {
            showToast(R.string.enter_section_details)
            return
        }
        sections.add(TestSections(name, marks))
        binding.tvSections.text = sections.joinToString("\n") { "${it.sectionName}: ${it.maxMarks}" }
        binding.etTotalMarks.setText(sections.sumOf { it.maxMarks }.toString())
        binding.etSectionName.setText("")
        binding.etSectionMarks.setText("")
    }

    companion object {
        fun getTag(): String = "ClassTestSectionFragment"

        fun newInstance() = ClassTestSectionFragment()
    }
}
