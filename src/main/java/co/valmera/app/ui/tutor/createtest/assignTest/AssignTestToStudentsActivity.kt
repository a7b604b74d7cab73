/*
 * Loads the batch's students on creation, shows them as a multiple-choice list, checks the rows
 * that match the selection passed in and returns the new selection as an activity result. The
 * students list is filled once from the response in list-row order. A row position is therefore
 * also an index into that list, both for the initial checks and in onDone.
 */
package co.valmera.app.ui.tutor.createtest.assignTest

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.databinding.ActivityAssignTestToStudentsBinding
import co.valmera.app.ui.base.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Choosing the students of a test among the batch's active students (PARAM_BATCH_CODE). It opens with the selection
 * it was given (PARAM_IS_ALL_SELECTED with PARAM_UNSELECTED_IDS, else PARAM_SELECTED_IDS) and Done hands back the new
 * one with the batch's student count and the first chosen student's name.
 */
class AssignTestToStudentsActivity : BaseActivity() {

    lateinit var binding: ActivityAssignTestToStudentsBinding
    private val students = ArrayList<StudentBaseModel>()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAssignTestToStudentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.lvStudents.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        binding.btnDone.setOnClickListener { onDone() }
        val dataManager = baseApplication.dataManager
        showLoading()
        // The load is held in disposables, which onDestroy disposes, so a late response does not
        // reach a finished screen.
        disposables.add(dataManager.getBatchStudents(dataManager.getAuthToken(), intent.getStringExtra("PARAM_BATCH_CODE"), 1, null, null, null, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showStudents(it.studentsList.students) }, { hideLoading(); showError(it.message) }))
    }

    private fun showStudents(list: ArrayList<StudentBaseModel>) {
        hideLoading()
        students.addAll(list)
        binding.lvStudents.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, students.map { it.name })
        // A missing flag counts as all selected.
        val all = intent.getIntExtra("PARAM_IS_ALL_SELECTED", 1) == 1
        val ids = intent.getIntegerArrayListExtra(if (all) "PARAM_UNSELECTED_IDS" else "PARAM_SELECTED_IDS") ?: ArrayList()
        // A row is checked when "its id is in the list" differs from the all flag. With all set,
        // the ids are exceptions and so unchecked; otherwise the ids are the ones to check. For
        // all=true and unselected ids [5], student 5 is unchecked and every other student is
        // checked.
        students.forEachIndexed { i, student -> binding.lvStudents.setItemChecked(i, ids.contains(student.id) != all) }
    }

    private fun onDone() {
        val checked = binding.lvStudents.checkedItemPositions
        val selected = students.filterIndexed { i, _ -> checked.get(i) }
        if (selected.isEmpty()) {
            showToast(R.string.select_at_least_one_student_double_exclamation)
            return
        }
        val unselected = students.filterIndexed { i, _ -> !checked.get(i) }
        // Both id lists are returned whichever mode applies, and the all flag is 1 only when no
        // row is left unchecked.
        setResult(Activity.RESULT_OK, Intent()
            .putExtra("PARAM_IS_ALL_SELECTED", if (unselected.isEmpty()) 1 else 0)
            .putIntegerArrayListExtra("PARAM_SELECTED_IDS", ArrayList(selected.map { it.id }))
            .putIntegerArrayListExtra("PARAM_UNSELECTED_IDS", ArrayList(unselected.map { it.id }))
            .putExtra("PARAM_STUDENT_COUNT", students.size)
            .putExtra("FIRST_SELECTED_STUDENT", selected[0].name))
        finish()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
