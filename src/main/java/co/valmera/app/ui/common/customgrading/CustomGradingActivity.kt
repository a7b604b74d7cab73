/*
 * Lets the user edit six connected score bands, grade A down to grade F, and sends them as one
 * JSON request. Rows are indexed 0 (A) to 5 (F), and each row has a min and a max field; only the
 * min fields are typed into, because every max field is disabled and filled by code from the
 * minimum of the row above. showGrades loads saved values and only then attaches the text
 * watchers, and a minimum of 0 ends the scale by clearing and disabling every lower row. The
 * clearingRows flag is shared between the clearing code and the watchers. Saving walks the rows
 * from F up to A, checks each one and sends once A is reached.
 */
package co.valmera.app.ui.common.customgrading

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.data.model.gradingSetting.GradingSetting
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.CustomGradingBinding
import javax.inject.Inject
import com.google.gson.JsonObject as JsonRequestBody
import co.valmera.app.utils.ErrorLogger

class CustomGradingActivity : BaseActivity(), CustomGradingView {

    @Inject
    lateinit var presenter: CustomGradingPresenter<CustomGradingView>
    /**
     * Both arrays run from grade A at index 0 to grade F at index 5, and every index-based helper
     * below depends on that order.
     */
    private var minInputs: Array<EditText>? = null
    private var maxInputs: Array<EditText>? = null
    /**
     * Rebuilt on each save press and filled row by row by saveGrade.
     */
    private var gradeData: JsonRequestBody? = null
    /**
     * Stays true while clearMinRange empties fields, so the watchers skip the changes it causes
     * instead of reporting them as empty input.
     */
    private var clearingRows = false
    private lateinit var binding: CustomGradingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CustomGradingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection must come before initViews, which calls presenter.fetchGrades; reading the
        // lateinit presenter any earlier would throw.
        injectDependencies()
        initViews()
        setupToolbar()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.custom_grading_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        binding.layoutGradeA.filter.text = getString(R.string.label_custom_gradingA)
        binding.layoutGradeB.filter.text = getString(R.string.label_custom_gradingB)
        binding.layoutGradeC.filter.text = getString(R.string.label_custom_gradingC)
        binding.layoutGradeD.filter.text = getString(R.string.label_custom_gradingD)
        binding.layoutGradeE.filter.text = getString(R.string.label_custom_gradingE)
        binding.layoutGradeF.filter.text = getString(R.string.label_custom_gradingF)
        binding.layoutGradeA.holder.text = ""
        binding.layoutGradeF.divider.text = "<="
        // Grade A's top is fixed at 100 and can't be edited; the three-character limit fits that
        // value.
        binding.layoutGradeA.etMax.filters = arrayOf(InputFilter.LengthFilter(3))
        binding.layoutGradeA.etMax.setText("100")
        binding.layoutGradeA.etMax.isEnabled = false
        minInputs = arrayOf(
            binding.layoutGradeA.etMin,
            binding.layoutGradeB.etMin,
            binding.layoutGradeC.etMin,
            binding.layoutGradeD.etMin,
            binding.layoutGradeE.etMin,
            binding.layoutGradeF.etMin,
        )
        maxInputs = arrayOf(
            binding.layoutGradeA.etMax,
            binding.layoutGradeB.etMax,
            binding.layoutGradeC.etMax,
            binding.layoutGradeD.etMax,
            binding.layoutGradeE.etMax,
            binding.layoutGradeF.etMax,
        )
        // Empties and disables the max fields of rows B to F. No code here enables a max field
        // again, so these fields are only filled by showGrades and propagateValue.
        clearMaxRange(0,5)
        presenter.fetchGrades()
    }

    /**
     * Acts on indices lower+1 through upper and leaves the row at lower alone; for example, (2, 5)
     * touches D, E and F.
     */
    private fun clearMaxRange(lower: Int, upper: Int){
        maxInputs?.forEachIndexed {index, editText ->
            if(lower + 1 <= index && index <= upper){
                editText.setText("")
                editText.isEnabled = false
            }
        }
    }

    private fun clearMinRange(lower: Int, upper: Int){
        clearingRows = true
        minInputs?.forEachIndexed {index, editText ->
            if(lower + 1 <= index && index <= upper){
                editText.text?.clear()
                editText.isEnabled = false
            }
        }
        clearingRows = false
    }

    /**
     * Enables min fields from lower+1 to upper but stops at the first one holding 0. That row ends
     * the scale, so the rows under it are cleared and disabled, and the loop returns without
     * enabling that row.
     */
    private fun enableMinRange(lower: Int, upper: Int){
        minInputs?.forEachIndexed {index, editText ->
            if(lower + 1 <= index && index <= upper){
                if(editText.text.toString().isNotEmpty() && editText.text.toString().toInt() == 0){
                    clearMinRange(index, 5)
                    return
                }
                editText.isEnabled = true
            }
        }
    }

    /**
     * Fills rows from F upward. A loaded minimum of 0 clears and disables the min fields of every
     * lower row; for example, C with min 0 empties D, E and F.
     */
    override fun showGrades(grades: GradingSetting) {
        val gradeF = grades.gradeF
        if(gradeF != null) {
            // F's minimum is always shown as 0, whatever the loaded data holds.
            minInputs?.get(5)?.setText("0")
            maxInputs?.get(5)?.setText(gradeF.max.toString())
        }
        val gradeE = grades.gradeE
        if(gradeE != null) {
            minInputs?.get(4)?.setText(gradeE.min.toString())
            maxInputs?.get(4)?.setText(gradeE.max.toString())
            clearRowsIfZero(gradeE.min, 4)
        }
        val gradeD = grades.gradeD
        if(gradeD != null) {
            minInputs?.get(3)?.setText(gradeD.min.toString())
            maxInputs?.get(3)?.setText(gradeD.max.toString())
            clearRowsIfZero(gradeD.min, 3)
        }
        val gradeC = grades.gradeC
        if(gradeC != null) {
            minInputs?.get(2)?.setText(gradeC.min.toString())
            maxInputs?.get(2)?.setText(gradeC.max.toString())
            clearRowsIfZero(gradeC.min, 2)
        }
        val gradeB = grades.gradeB
        if(gradeB != null) {
            minInputs?.get(1)?.setText(gradeB.min.toString())
            maxInputs?.get(1)?.setText(gradeB.max.toString())
            clearRowsIfZero(gradeB.min, 1)
        }
        val gradeA = grades.gradeA
        if(gradeA != null) {
            minInputs?.get(0)?.setText(gradeA.min.toString())
            clearRowsIfZero(gradeA.min, 0)
        }
        // Watchers are added only after the fields are filled, so the setText calls above don't
        // run the input checks.
        setupListeners()
    }

    private fun clearRowsIfZero(value: Int?, ind: Int) {
        if (value == 0)
            clearMinRange(ind,5)
    }

    @SuppressLint("SetTextI18n")
    private fun setupListeners() {
        binding.layoutGradeA.etMin.addTextChangedListener(createTextWatcher(0))
        binding.layoutGradeB.etMin.addTextChangedListener(createTextWatcher(1))
        binding.layoutGradeC.etMin.addTextChangedListener(createTextWatcher(2))
        binding.layoutGradeD.etMin.addTextChangedListener(createTextWatcher(3))
        binding.layoutGradeE.etMin.addTextChangedListener(createTextWatcher(4))
        // The lowest grade always starts at zero
        binding.layoutGradeF.etMin.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(clearingRows) return
                if(s.toString().isEmpty()){
                    showError(getString(R.string.value_cant_be_empty))
                } else if(s.toString().toInt() > 0){
                    binding.layoutGradeF.etMin.setText("0")
                    showError(getString(R.string.value_must_be_zero))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        binding.btnSave.setOnClickListener { validateAndSave() }
    }

    /**
     * Used for rows A to E, and the watcher passes its row index to handleGradeInput.
     */
    private fun createTextWatcher(ind: Int) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            handleGradeInput(s.toString(), ind)
        }

        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Handles a minimum typed into rows A to E. A value is accepted while the row's own max is
     * empty or greater than it. For example, A min 75 with A max 100 enables the lower rows up to
     * any zero and puts 75 into B's max.
     */
    private fun handleGradeInput(s : String, ind: Int){
        if(clearingRows) return
        if(s.isEmpty()){
            showError(getString(R.string.value_cant_be_empty))
        } else if(s.toInt() == 0){
            clearMinRange(ind, 5)
            clearMaxRange(ind, 5)
            propagateValue("", ind)
        } else if(maxInputs?.get(ind)?.text.toString().isEmpty() || minInputs?.get(ind)?.text.toString().isEmpty() || minInputs?.get(ind)?.text.toString().toInt() < maxInputs?.get(ind)?.text.toString().toInt()){
            enableMinRange(ind, 5)
            propagateValue(s, ind)
        } else {
            // The minimum is not below the row's maximum, so the entry is wiped and an error
            // marker is set on the field.
            minInputs?.get(ind)?.also {
                it.text.clear()
                it.setError(it.context.getString(R.string.value_cant_be_greater_than_max_value), ErrorLogger.getDrawable(R.drawable.ic_error_red, this))
            }
        }
    }

    // A grade's minimum becomes the maximum of the next lower grade
    private fun propagateValue(s : String, ind: Int){
        // ind + 1 is at most 5, because only rows 0 to 4 reach this method.
        maxInputs?.get(ind + 1)?.setText(s)
        // Only flagged: a minimum still being typed ("7" on the way to "75") may yet clear the lower row's, and
        // save refuses a row whose minimum is not below its maximum.
        if (minInputs?.get(ind + 1)?.text.toString().isNotEmpty() && minInputs?.get(ind + 1)?.text.toString().toInt() > maxInputs?.get(ind + 1)?.text.toString().toInt()) {
            minInputs?.get(ind)?.also {
                it.setError(getString(R.string.value_cant_be_greater_than_max_value), ErrorLogger.getDrawable(R.drawable.ic_error_red, this))
            }
            showError(R.string.value_cant_be_greater_than_max_value)
        }
    }

    /**
     * Checks each row against its own max and against the row above. It stops at the first hard
     * error, and only a pass through row A sends the request.
     */
    private fun validateAndSave() {
        gradeData = JsonRequestBody()
        for(i in 5 downTo 0) {
            // Disabled rows sit below a zero minimum and are left out of the request.
            if(minInputs?.get(i)?.isEnabled!!) {
                if(minInputs?.get(i)?.text.toString().isNotEmpty() && maxInputs?.get(i)?.text.toString().isNotEmpty()) {
                    println(i)
                    val minValue = minInputs?.get(i)?.text.toString().toInt()
                    val maxValue = maxInputs?.get(i)?.text.toString().toInt()
                    if (minValue >= maxValue) {
                        showError(getString(R.string.min_value_cant_be_greater_than_max))
                        return
                    } else if (i != 0) {
                        // A row's maximum must equal the minimum of the row above it; for example,
                        // if F is 0–40, then E must start at 40.
                        if (minInputs?.get(i - 1)?.text.toString().isNotEmpty() && maxValue == minInputs?.get(i - 1)?.text.toString().toInt())
                            saveGrade(i, minValue, maxValue)
                        else if(minInputs?.get(i - 1)?.text.toString().isEmpty()) {
                            showError(getString(R.string.min_value_cant_be_empty))
                        } else {
                            showError(getString(R.string.values_should_be_continuous))
                            return
                        }
                    } else
                        saveGrade(i, minValue, maxValue)
                } else{
                    showError(R.string.value_cant_be_empty)
                    return
                }
            }
        }
    }

    // Grades are collected from F up to A; grade A completes the request
    private fun saveGrade(ind: Int, minValue: Int, maxValue: Int) {
        // Produces entries such as "F": {"min": 0, "max": 40}; with A last, the request becomes
        // {"grades": {"F": …, …, "A": …}}.
        val gradeValues = JsonRequestBody()
        gradeValues.addProperty("min", minValue)
        gradeValues.addProperty("max", maxValue)
        when (ind) {
            0 -> {
                gradeData?.add("A", gradeValues)
                val finalData = JsonRequestBody()
                finalData.add("grades",gradeData)
                presenter.saveGrades(finalData)
            }
            1 -> gradeData?.add("B", gradeValues)
            2 -> gradeData?.add("C", gradeValues)
            3 -> gradeData?.add("D", gradeValues)
            4 -> gradeData?.add("E", gradeValues)
            5 -> gradeData?.add("F", gradeValues)
        }
    }

    /**
     * View callback that closes the screen the same way the toolbar's up arrow does.
     */
    override fun navigateBack() {
        onBackPressed()
    }
}
