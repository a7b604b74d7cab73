package co.valmera.app.ui.student.cms.instructions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import co.valmera.app.databinding.ActivityInstructionsBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import javax.inject.Inject

/**
 * A native (CMS) test's instructions, shown before the test starts. PARAM_TEST_ID names the test and PARAM_CMS_ACT
 * the CMS exam access it is reached through; both may be null when the opener's link had none. Start test opens the
 * test where the instructions say it is taken.
 */
class InstructionsActivity : BaseActivity(), TestInstructionsMvpView {

    @Inject
    lateinit var presenter: TestInstructionsPresenter<TestInstructionsMvpView>

    lateinit var binding: ActivityInstructionsBinding
    private var testUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInstructionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        activityComponent.inject(this)
        presenter.attachView(this)
        binding.btnStartTest.isEnabled = false
        binding.btnStartTest.setOnClickListener {
            startActivity(Intent(this, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", testUrl))
            setResult(Activity.RESULT_OK)
            finish()
        }
        val testId = intent.extras?.get("PARAM_TEST_ID")?.toString()
        val examId = intent.getStringExtra("PARAM_CMS_ACT")
        if (testId != null && examId != null) presenter.loadInstructions(examId, testId)
    }

    override fun showInstructions(instructions: String?, testUrl: String?) {
        this.testUrl = testUrl
        binding.tvInstructions.text = instructions
        binding.btnStartTest.isEnabled = true
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }
}
