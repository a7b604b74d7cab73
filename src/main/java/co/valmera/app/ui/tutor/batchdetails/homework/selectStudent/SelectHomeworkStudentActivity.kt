/*
 * The screen loads the batch's students once, ticks each row from the incoming selection extras,
 * and on done turns the ticked rows back into those same extras. Row i of the list view is
 * students[i], so show and done both depend on that index match.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.selectStudent

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.databinding.ActivitySelectHomeworkStudentBinding
import co.valmera.app.ui.base.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Picks the students of EXTRA_BATCH_CODE that a homework is for, starting from the selection passed in
 * (EXTRA_IS_ALL_SELECTED with EXTRA_UNSELECTED_ITEMS, or EXTRA_SELECTED_ITEMS), and returns it in the same extras:
 * everyone ticked comes back as all selected, else the ticked students' ids.
 */
class SelectHomeworkStudentActivity : BaseActivity() {

    private lateinit var binding: ActivitySelectHomeworkStudentBinding
    private val disposables = CompositeDisposable()
    /**
     * Index-aligned with the list rows, and empty until the load succeeds.
     */
    private var students = ArrayList<StudentBaseModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectHomeworkStudentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.select_students)
        binding.lvStudents.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        binding.btnDone.setOnClickListener { done() }
        val dataManager = (application as ValmeraApplication).dataManager
        // Only the batch code varies here; the other query arguments are fixed.
        disposables.add(dataManager.getBatchStudents(dataManager.getAccessToken(), intent.getStringExtra("EXTRA_BATCH_CODE"), 1, null, null, 0, null)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it.studentsList?.students ?: ArrayList()) }, { onError(it.message) }))
    }

    private fun show(list: ArrayList<StudentBaseModel>) {
        students = list
        binding.lvStudents.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, list.map { it.name })
        // When the caller passes nothing, every student counts as selected.
        val all = intent.getBooleanExtra("EXTRA_IS_ALL_SELECTED", true)
        val selected = intent.getIntegerArrayListExtra("EXTRA_SELECTED_ITEMS") ?: arrayListOf()
        val unselected = intent.getIntegerArrayListExtra("EXTRA_UNSELECTED_ITEMS") ?: arrayListOf()
        // In all mode, the ids in the unselected list are left unticked; otherwise only the ids in
        // the selected list are ticked. For example, all with unselected [7] ticks everyone except
        // student 7.
        list.forEachIndexed { i, student ->
            binding.lvStudents.setItemChecked(i, if (all) student.studentId !in unselected else student.studentId in selected)
        }
    }

    private fun done() {
        // Before the load returns, or when the batch has no students, the incoming extras go back
        // unchanged.
        if (students.isEmpty()) {
            setResult(RESULT_OK, Intent().putExtras(intent))
            finish()
            return
        }
        val checked = students.filterIndexed { i, _ -> binding.lvStudents.isItemChecked(i) }.map { it.studentId }
        // With 3 students and 3 ticked, the result is all selected with empty lists. With 2
        // ticked, the two ids are sent. With none ticked, the result is not all selected, with an
        // empty selected list.
        val all = checked.size == students.size
        // The unselected list is always returned empty, because a partial selection is sent as the
        // selected ids.
        setResult(RESULT_OK, Intent()
            .putExtra("EXTRA_IS_ALL_SELECTED", all)
            .putIntegerArrayListExtra("EXTRA_SELECTED_ITEMS", if (all) arrayListOf() else ArrayList(checked))
            .putIntegerArrayListExtra("EXTRA_UNSELECTED_ITEMS", arrayListOf()))
        finish()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
