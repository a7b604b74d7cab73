package co.valmera.app.ui.student.cms.instructions

import android.app.Activity
import android.os.Bundle
import co.valmera.app.databinding.ActivityInstructionsBinding
import co.valmera.app.ui.base.BaseActivity
import javax.inject.Inject

/**
 * A native (CMS) test's instructions, shown before the test starts. PARAM_TEST_ID names the test and PARAM_CMS_ACT
 * the CMS exam access it is reached through; both may be null when the opener's link had none.
 */
class InstructionsActivity : BaseActivity(), TestInstructionsMvpView {

    @Inject
    lateinit var presenter: TestInstructionsPresenter<TestInstructionsMvpView>

    lateinit var binding: ActivityInstructionsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInstructionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        activityComponent.inject(this)
        presenter.attachView(this)
        binding.btnStartTest.isEnabled = false
        binding.btnStartTest.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        val testId = intent.extras?.get("PARAM_TEST_ID")?.toString()
        val examId = intent.getStringExtra("PARAM_CMS_ACT")
        if (testId != null && examId != null) presenter.loadInstructions(examId, testId)
    }

    override fun showInstructions(instructions: String?) {
        binding.tvInstructions.text = instructions
        binding.btnStartTest.isEnabled = true
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }
}
