/*
 * Shows one student's result for one test. onCreate reads the test and batch from the launching
 * intent, binds the header, and asks the presenter to fetch stats. The presenter answers through
 * showTestStats, which fills either an ongoing layout (attempts left, reattempt button) or a
 * completed layout (rank, highest marks, averages, rank change between attempts), plus scoreboard,
 * challenge, "can win" and share cards. Clicks lead to deeplinks, CMS web views, the leaderboard,
 * a peer challenge page whose return triggers a refetch, or the presenter's reattempt flow. test,
 * batch and isOngoing must be set before initDependencies and loadData, because every bind reads
 * them.
 */
package co.valmera.app.ui.student.testdetails

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import co.valmera.app.utils.ViewUtils.isNotEmpty
import co.valmera.app.utils.ViewUtils.isTrue
import co.valmera.app.utils.extensions.toVisibility

import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent
import co.valmera.app.data.model.peerchallenge.FooterCard
import co.valmera.app.data.model.peerchallenge.ScoreBoardCard
import co.valmera.app.data.model.peerchallenge.ScoreBoardSummary
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.student.StudentTestStats
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.student.peerchallenge.PeerChallengeWebViewActivity
import co.valmera.app.ui.student.testdetails.givetest.WebTestActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ImageUtils
import co.valmera.app.utils.TextHelper

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog

import co.valmera.app.databinding.ActivityTestPerformanceBinding

import co.valmera.app.ui.adapters.TestSectionsAdapter

import co.valmera.app.ui.tutor.testdetails.stats.TestPerformancePresenter
import co.valmera.app.ui.tutor.testdetails.stats.TestPerformanceView

import java.util.Locale

import javax.inject.Inject

import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.ShareHelper

import co.valmera.app.utils.analytics.Analytics

import androidx.core.content.ContextCompat

/**
 * Acts as the presenter's TestPerformanceView, so fetched stats, navigation and test links come
 * back into this screen as callbacks. It is also handed as the listener to every
 * TestSectionsAdapter it creates.
 */
class StudentTestPerformanceActivity : BaseActivity(), TestPerformanceView,TestSectionsAdapter.OnSectionsToggleListener {

    /**
     * Keeps the extra key for the ongoing flag in one place, so the code that starts this screen
     * and onCreate read and write the same key.
     */
    companion object {
        private var ongoingParamKey = "PARAM_IS_ONGOING"

        fun getOngoingParamKey(): String {
            return ongoingParamKey
        }
    }

    /**
     * Read once in onCreate and false when the extra is absent. It picks the ongoing layout only
     * together with an attempted test of Online or Practice type; any other combination gets the
     * completed layout.
     */
    private var isOngoing: Boolean = false

    /**
     * Injected in initDependencies. Any use before that throws
     * UninitializedPropertyAccessException, so nothing in onCreate may reach the presenter before
     * injection.
     */
    @Inject
    lateinit var presenter: TestPerformancePresenter<TestPerformanceView>

    /**
     * Comes from the "param_test" extra, with its time strings rewritten in onCreate.
     * showTestStats also mutates it by forcing numberOfAttempts to 0 for an absent student, and
     * that value stays for later rebinds in this activity.
     */
    private var test: TestBaseModel? = null
    /**
     * Provides the batch code for every stats fetch and the name used as the peer challenge page
     * title. Both reads are null-safe.
     */
    private var batch: BatchBaseModel? = null

    /**
     * Inflated and set as content at the start of onCreate. Every bind method relies on it being
     * ready.
     */
    private lateinit var binding: ActivityTestPerformanceBinding


    @SuppressLint("CutPasteId")
    fun setupViews() {
    }

    /**
     * Opens the scoreboard card's CTA deeplink with this activity as the navigation context.
     * Nothing happens when the card has no cta or the cta has no deeplink.
     */
    private fun onCtaClick(card: ScoreBoardCard, activity: StudentTestPerformanceActivity, view: View) {
        if (card.cta?.deeplink != null) {
            card.cta?.deeplink?.let {
                DeeplinkNavigator.navigate(activity, it, null)
            }
        }
    }

    /**
     * Same as onCtaClick but for the scoreboard footer's deeplink, used only when the info-card
     * layout shows a footer.
     */
    private fun onFooterClick(card: ScoreBoardCard, activity: StudentTestPerformanceActivity, view: View) {
        if (card.footer?.deeplink != null) {
            card.footer?.deeplink?.let {
                DeeplinkNavigator.navigate(activity, it, null)
            }
        }
    }

    /**
     * Takes the challenge URL from the deeplink's paramOne and substitutes the user hash. For
     * example ".../c?u={hash}" with hash "ab12" becomes ".../c?u=ab12". The page is started for
     * result so that its return refetches the stats.
     */
    private fun openPeerChallengeWeb(card: FooterCard, activity: StudentTestPerformanceActivity, view: View) {
        if (card.deeplink != null) {
            // url is null when paramOne is null; in that case a null PARAM_URL extra is passed on
            // unchanged.
            var url = card.deeplink?.paramOne

            // The challenge URL carries a "{hash}" placeholder for the user's hash
            if (url != null && url.contains("{hash}")) {
                val hash = presenter.getDataManager().getUserHash()
                // With no stored hash, the URL is dropped to null rather than sent with the
                // literal placeholder still in it.
                url = if (hash != null) url.replace("{hash}", hash) else null
            }

            // Request code 1231 must match the check in onActivityResult, or the stats will not
            // reload after the challenge page closes.
            startActivityForResult(Intent(activity, PeerChallengeWebViewActivity::class.java).apply {
                putExtra("PARAM_URL", url)
                putExtra("PARAM_TEST_NAME", test?.testName)
                putExtra("PARAM_TITLE", batch?.name)
            }, 1231)
        }
    }

    /**
     * Passes the won, lost and not-attempted counts from the card's how block to the bottom sheet.
     * A null how block gives three nulls, so all three show "-".
     */
    private fun onHowClick(activity: StudentTestPerformanceActivity, card: FooterCard, view: View) {
        activity.showChallengeWorkSheet(card.how?.ifWon, card.how?.ifLost, card.how?.whenNotAttempted)
    }

    /**
     * Logs the share event, then renders the share card view to a bitmap and sends it with the
     * share message. The generic image share is used only when the org details exist and their
     * isGenericShare passes isTrue; otherwise the WhatsApp sharing content path is used.
     */
    private fun onShareClick(activity: StudentTestPerformanceActivity, data: AppSharingData, view: View) {
        trackEvent("shareability_share_on_whatsapp_score_card_click")
        activity.binding.cvContent.let {

            // Zero width and height mean captureView keeps the card's current measured size. The
            // card must already be laid out, because Bitmap.createBitmap rejects a zero width or
            // height.
            val bitmap = captureView(it, 0, 0)
            if (presenter.getOrgDetailsDto() != null && isTrue(presenter.getOrgDetailsDto()?.isGenericShare)) {
                ShareHelper.shareImage(bitmap, activity, data.shareMessage)
            } else {
                ShareHelper.shareContent(activity, WhatsAppSharingContent(bitmap, data.shareMessage))
            }
        }
    }

    /**
     * Opens the ongoing layout's first-attempt solution in the CMS web view; the button is visible
     * only when solutionUrl is non-empty.
     */
    private fun openFirstAttemptSolution(activity: StudentTestPerformanceActivity, stats: StudentTestStats, view: View) {
        startActivity(Intent(activity, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", stats.solutionUrl))
    }

    /**
     * Ongoing layout's last-attempt counterpart; it passes that attempt's solutionUrl to the CMS
     * web view.
     */
    private fun openLastAttemptSolution(activity: StudentTestPerformanceActivity, stats: StudentTestStats, view: View) {
        startActivity(Intent(activity, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", stats.solutionUrl))
    }

    /**
     * Hands the current test, which may be null, to the presenter's reattempt flow. showTestStats
     * decides when the reattempt button is visible.
     */
    private fun onReattemptClick(activity: StudentTestPerformanceActivity, view: View) {
        presenter.reattemptTest(test)
    }

    /**
     * Opens a leaderboard limited to the batch. The batch test id comes from test and is null when
     * test is null; the test id and the row limit come from the fetched stats.
     */
    private fun openLeaderboard(activity: StudentTestPerformanceActivity, studentTestStatsv2: StudentTestStatsv2, view: View) {
        activity.startActivity(Intent(activity, LeaderBoardActivity::class.java)
                .putExtra("PARAM_BATCH_TEST_ID", test?.getBatchTestId())
                .putExtra("PARAM_TYPE", "TYPE_BATCH_ONLY")
                .putExtra("PARAM_TEST_ID", studentTestStatsv2.testId)
                .putExtra("PARAM_LIMIT", studentTestStatsv2.limit))
    }

    /**
     * Completed-layout action for non-offline tests: opens the first attempt's solutionUrl in the
     * CMS web view.
     */
    private fun openFirstAttemptSolutionSummary(activity: StudentTestPerformanceActivity, stats: StudentTestStats, view: View) {
        activity.startActivity(Intent(activity, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", stats.solutionUrl))
    }

    /**
     * Completed-layout solution button for the last attempt; it opens that attempt's solutionUrl
     * in the CMS web view.
     */
    private fun openLastAttemptSolutionSummary(activity: StudentTestPerformanceActivity, stats: StudentTestStats, view: View) {
        activity.startActivity(Intent(activity, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", stats.solutionUrl))
    }

    /**
     * Wired to the close icon of the challenge bottom sheet.
     */
    private fun onCloseSheetClick(dialog: BottomSheetDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * The sheet's apply button also only dismisses it; no counts or settings change.
     */
    private fun onApplyClick(dialog: BottomSheetDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Three independent sections, each shown or hidden by whether its argument is null: the
     * scoreboard, the challenge-a-friend link and the "can win" row. The scoreboard card has two
     * forms. When both info and info2 are null it is a banner with a heading, a background image
     * and a CTA. Otherwise it shows two info rows and, when present, a footer.
     */
    fun bindSummaryCards(summary: ScoreBoardSummary?, canWinCard: FooterCard?, challengeFriendCta: FooterCard?) {
        if (summary != null) {
            // Show score card
            binding.tvScoreboardTitle.visibility = View.VISIBLE
            binding.scoreboardContainer.visibility = View.VISIBLE
            binding.tvScoreboardTitle.text = summary.title
            // A null scoreboardCard leaves the scoreboard's inner views as the layout or an
            // earlier bind left them, while the title and container stay visible.
            summary.scoreboardCard?.let { scoreBoardCard ->
                if (scoreBoardCard.info == null && scoreBoardCard.info2 == null) {
                    // Show banner for scoreboard
                    binding.layoutScoreboard.llFooter.visibility = View.GONE
                    binding.layoutScoreboard.tvCta.visibility = View.VISIBLE
                    binding.layoutScoreboard.llInfo.visibility = View.GONE
                    binding.layoutScoreboard.llInfo2.visibility = View.GONE
                    binding.layoutScoreboard.tvHeading.visibility = View.VISIBLE
                    binding.layoutScoreboard.tvHeading.text = scoreBoardCard.heading

                    // Heading colour comes from the card, with a fixed colour string passed to
                    // ImageUtils as the third argument.
                    ImageUtils.setTextColor(binding.layoutScoreboard.tvHeading, scoreBoardCard.headingColor, "#009AE0")

                    ImageUtils.loadImage(binding.layoutScoreboard.ivBackground, scoreBoardCard.backgroundUrl)
                    binding.layoutScoreboard.tvCta.text = scoreBoardCard.cta?.text
                    ImageUtils.setTextColor(binding.layoutScoreboard.tvCta, scoreBoardCard.cta?.textColor, "#009AE0")
                    // The listener captures this scoreBoardCard; a later bind replaces it with the
                    // new card's handler.
                    binding.layoutScoreboard.tvCta.setOnClickListener { view -> onCtaClick(scoreBoardCard, this, view) }
                } else {
                    // Show cards for scoreboard
                    binding.layoutScoreboard.tvCta.visibility = View.GONE
                    binding.layoutScoreboard.llInfo.visibility = View.VISIBLE
                    // Each icon URL is given to ImageUtils together with a local drawable for that
                    // slot. If only one of info and info2 is set, both rows are still shown and
                    // the other row gets null texts.
                    ImageUtils.loadImage(binding.layoutScoreboard.ivInfoIcon, scoreBoardCard.info?.icon, ContextCompat.getDrawable(this, R.drawable.ic_rank))
                    binding.layoutScoreboard.tvInfoSubHeading.text = scoreBoardCard.info?.subHeading
                    binding.layoutScoreboard.tvInfoHeading.text = scoreBoardCard.info?.heading

                    binding.layoutScoreboard.llInfo2.visibility = View.VISIBLE
                    ImageUtils.loadImage(binding.layoutScoreboard.ivInfo2Icon, scoreBoardCard.info2?.icon, ContextCompat.getDrawable(this, R.drawable.ic_price_cut))
                    binding.layoutScoreboard.tvInfo2SubHeading.text = scoreBoardCard.info2?.subHeading
                    binding.layoutScoreboard.tvInfo2Heading.text = scoreBoardCard.info2?.heading

                    // The footer exists only in the info-card form. Tapping anywhere on its row
                    // follows the footer deeplink through onFooterClick.
                    if (scoreBoardCard.footer != null) {
                        binding.layoutScoreboard.llFooter.visibility = View.VISIBLE
                        ImageUtils.loadImage(binding.layoutScoreboard.ivFooterLeftIcon, scoreBoardCard.footer?.leftIcon, ContextCompat.getDrawable(this, R.drawable.ic_flag_circle))
                        ImageUtils.loadImage(binding.layoutScoreboard.ivFooterRightIcon, scoreBoardCard.footer?.rightIcon, ContextCompat.getDrawable(this, R.drawable.ic_navigate_next_black))
                        binding.layoutScoreboard.tvFooterText.text = scoreBoardCard.footer?.text
                        ImageUtils.setTextColor(binding.layoutScoreboard.tvFooterText, scoreBoardCard.footer?.textColor, "#000000")
                        binding.layoutScoreboard.llFooter.setOnClickListener { view -> onFooterClick(scoreBoardCard, this, view) }
                    } else {
                        binding.layoutScoreboard.llFooter.visibility = View.GONE
                    }
                }
            }
        } else  {
            binding.tvScoreboardTitle.visibility = View.GONE
            binding.scoreboardContainer.visibility = View.GONE
        }
        if (challengeFriendCta != null) {
            // Show challenge friend cta
            binding.dividerChallengeFriend.visibility = View.VISIBLE
            binding.tvChallengeFriend.visibility = View.VISIBLE
            // The divider and link are toggled together. Tapping opens the peer challenge page,
            // and returning from it reloads the stats.
            binding.tvChallengeFriend.text = challengeFriendCta.text
            binding.tvChallengeFriend.setOnClickListener { view -> openPeerChallengeWeb(challengeFriendCta, this, view) }
        } else  {
            binding.dividerChallengeFriend.visibility = View.GONE
            binding.tvChallengeFriend.visibility = View.GONE
        }
        // The "can win" row shows the card's text and icon. Its "How it works" link appears only
        // when the card has a how block, which feeds the counts in the bottom sheet.
        if (canWinCard != null) {
            binding.llCanWin.visibility = View.VISIBLE
            ImageUtils.loadImage(binding.ivCanWin, canWinCard.leftIcon, ContextCompat.getDrawable(this, R.drawable.ic_win_points))
            binding.tvCanWin.text = canWinCard.text
            ImageUtils.setTextColor(binding.tvCanWin, canWinCard.textColor, "#000000")
            if (canWinCard.how != null) {
                binding.tvHowItWorks.visibility = View.VISIBLE
                binding.tvHowItWorks.setOnClickListener { view -> onHowClick(this, canWinCard, view) }
            } else  {
                binding.tvHowItWorks.visibility = View.GONE
            }
        } else {
            binding.llCanWin.visibility = View.GONE
        }
    }

    /**
     * Shows the pending-result block. Practice tests hide the pending score and relabel the stat
     * as time taken; Online tests relabel both the stat and the average stat. The message is the
     * absent text when the presenter reports the student absent, else the not-uploaded text when
     * no share card is available, else it keeps the layout's own text. showTestStats calls this
     * only when every stats section came back empty.
     */
    override fun updateResultHeader(isShareabilityAvailable: Boolean) {
        binding.layoutResultPending.root.visibility = View.VISIBLE
        if (test?.testType == AppConstants.TestMode.Practice.value) {
            binding.layoutResultPending.llPendingScore.visibility = View.GONE
            binding.layoutResultPending.tvStatLabel.setText(R.string.time_taken)
        } else if (test?.testType == AppConstants.TestMode.Online.value) {
            binding.layoutResultPending.tvStatLabel.setText(R.string.time_taken)
            binding.layoutResultPending.tvAvgStatLabel.setText(R.string.avg_time_taken)
        }

        if (presenter.isStudentAbsent())
            binding.layoutResultPending.tvPendingMessage.setText(R.string.your_ward_was_absent_in_this_test)
        else if (!isShareabilityAvailable)
            binding.layoutResultPending.tvPendingMessage.setText(R.string.marks_not_uploaded_yet)

        binding.layoutResultPending.tvPendingMessage.visibility = View.VISIBLE

    }

    /**
     * Routes a test link to one of three screens. A PRO_PROFS source goes to WebTestActivity with
     * the test and URL. A native link (isNative null or YES) goes to InstructionsActivity with the
     * test id and CMS token. Anything else goes to the CMS web view. This screen finishes in every
     * case, so back does not return to these stats.
     */
    override fun openTestLink(testLink: TestLinkModel.TestLink, test: TestBaseModel) {
        if (testLink.onlineTestType == AppConstants.TestSource.PRO_PROFS.value) {
            val intent = Intent(this, WebTestActivity::class.java)
                    .putExtra("PARAM_TEST", test)
                    .putExtra("PARAM_URL", testLink.url)
            startActivityForResult(intent, 1324)
            finish()
        } else if (testLink.isNative == null || testLink.isNative == AppConstants.TriState.YES.value) {
            startActivity(Intent(this@StudentTestPerformanceActivity, InstructionsActivity::class.java)
                    .putExtra("PARAM_TEST_ID", testLink.testId)
                    .putExtra("PARAM_CMS_ACT", testLink.cmsAccessToken))
            finish()
        } else {
            val intent = Intent(this@StudentTestPerformanceActivity, CMSWebviewActivity::class.java)
            intent.putExtra("PARAM_CMS_URL", testLink.url)
            startActivity(intent)
            finish()
        }
    }



    /**
     * Fills the test header from test alone, so it can show before stats arrive. The time-taken
     * row hides for offline tests and for the TB_CMS source. At most one type tag is visible.
     * Timing shows a start-to-end range for online or practice CLP_CMS/TB_CMS tests, only the end
     * for other online or practice tests, and only the start for everything else. A null test
     * fails every comparison, so all tags hide and the starts-at text is used.
     */
    fun bindTestDetails() {
        binding.layoutFirstAttempt.llTimeTaken.visibility = if (test?.testType == AppConstants.TestMode.Offline.value ||
                test?.onlineTestType == AppConstants.TestSource.TB_CMS.value) View.GONE else View.VISIBLE
        binding.layoutTestHeader.tvTestName.text = test?.testName
        binding.layoutTestHeader.tvTutorName.text = getString(R.string.by_person, test?.tutorName)
        binding.layoutTestHeader.tvTestStatus.visibility = View.GONE
        binding.layoutTestHeader.llOnlineTag.visibility = (test?.testType == AppConstants.TestMode.Online.value).toVisibility()
        binding.layoutTestHeader.llOfflineTag.visibility = (test?.testType == AppConstants.TestMode.Offline.value).toVisibility()
        binding.layoutTestHeader.llPracticeTag.visibility = (test?.testType == AppConstants.TestMode.Practice.value).toVisibility()
        if (test?.testType == AppConstants.TestMode.Online.value ||
                test?.testType == AppConstants.TestMode.Practice.value) {
            if (test?.onlineTestType == AppConstants.TestSource.CLP_CMS.value || test?.onlineTestType == AppConstants.TestSource.TB_CMS.value) {
                binding.layoutTestHeader.tvTestTiming.text = getString(R.string.label_xs_to_xs, presenter.formatDateTime(test?.startTime),
                        presenter.formatDateTime(test?.endTime))
            } else {
                binding.layoutTestHeader.tvTestTiming.text = getString(R.string.label_ends_at_xs, presenter.formatDateTime(test?.endTime))
            }
        } else {
            binding.layoutTestHeader.tvTestTiming.text = getString(R.string.label_starts_at_xs, presenter.formatDateTime(test?.startTime))
        }
    }

    /**
     * Injection must come first, because attachView goes through the lateinit presenter. Attaching
     * lets the presenter call back into this view.
     */
    fun initDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * Makes the layout's toolbar the support action bar with a back arrow. The arrow arrives as
     * android.R.id.home in onOptionsItemSelected, which finishes the screen.
     */
    fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
            supportActionBar?.setTitle(R.string.test_details)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * The header is bound before the fetch, so test details show while stats load. The fetch runs
     * only when test is set; batch may supply a null batch code.
     */
    fun loadData() {
        setupViews()
        setupToolbar()
        bindTestDetails()
        test?.let { presenter.fetchTestStats(it.batchTestId, batch?.batchCode) }
    }


    /**
     * Presenter callback that binds a full stats result. Order of work: summary cards, result
     * label, then either the ongoing or the completed branch, then the share card, and finally the
     * pending header when every section is empty. It runs again after each refetch, for example on
     * return from the peer challenge page.
     */
    override fun showTestStats(studentTestStatsv2: StudentTestStatsv2) {
        bindSummaryCards(studentTestStatsv2.challengesCard, studentTestStatsv2.canWinCard, studentTestStatsv2.challengeFriendCTA)
        val firstAttempt = studentTestStatsv2.firstAttempt
        val lastAttempt = studentTestStatsv2.lastAttempt


        if (TextHelper.isTextNotEmpty(studentTestStatsv2.resultLabel)) {

            binding.tvResultLabel.text = studentTestStatsv2.resultLabel
            binding.tvResultLabel.visibility = View.VISIBLE
        } else {
            binding.tvResultLabel.visibility = View.GONE
        }
        // Ongoing layout only for an ongoing, attempted Online or Practice test. For example, an
        // Offline test opened with isOngoing true, or an unattempted Online test, gets the
        // completed layout.
        if (isOngoing && test?.isAttempted == AppConstants.TriState.YES.value && (test?.testType == AppConstants.TestMode.Online.value || test?.testType == AppConstants.TestMode.Practice.value))  {
            binding.llOngoingStats.visibility = View.VISIBLE
            binding.llCompletedStats.visibility = View.GONE
            binding.tvLastAttemptTitle.visibility = View.GONE
            binding.lastAttemptDivider.visibility = View.GONE
            if (firstAttempt != null) {

                binding.layoutOngoingFirstAttempt.root.visibility = View.VISIBLE
                // A null scoredMarks is treated as absent: the score reads "absent", max marks
                // hide and the grade is "-".
                if (firstAttempt.scoredMarks == null) {
                    binding.layoutOngoingFirstAttempt.tvScoredMarks.setText(R.string.absent)
                    binding.layoutOngoingFirstAttempt.tvMaxMarks.visibility = View.GONE
                    binding.layoutOngoingFirstAttempt.tvGrade.text = "-"
                } else {
                    // Two decimals in the device locale, so 45.5 shows as "45.50", or "45,50" in a
                    // comma-decimal locale. A maxMarks of 60 becomes " /60.00".
                    binding.layoutOngoingFirstAttempt.tvScoredMarks.text = String.format(Locale.getDefault(), "%.2f", firstAttempt.scoredMarks)
                    if (firstAttempt.maxMarks != null) {
                        binding.layoutOngoingFirstAttempt.tvMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", firstAttempt.maxMarks)
                    } else {
                        binding.layoutOngoingFirstAttempt.tvMaxMarks.text = " / -"
                    }
                    if (isNotEmpty(firstAttempt.studentObtainedGrade)) {
                        binding.layoutOngoingFirstAttempt.tvGrade.text = firstAttempt.studentObtainedGrade.uppercase(Locale.getDefault())
                    } else {
                        binding.layoutOngoingFirstAttempt.tvGrade.text = "-"
                    }
                }

                if (isNotEmpty(firstAttempt.studentTimeTaken)) {
                    binding.layoutOngoingFirstAttempt.tvTimeTaken.text = TextHelper.formatDuration(firstAttempt.studentTimeTaken, this).toString()
                } else {
                    binding.layoutOngoingFirstAttempt.tvTimeTaken.text = "-"
                }
                // The listener is attached either way, but a GONE button receives no taps, so it
                // only fires when a solution URL exists.
                if (TextUtils.isEmpty(firstAttempt.solutionUrl)) {
                    binding.layoutOngoingFirstAttempt.btnSolution.visibility = View.GONE
                } else {
                    binding.layoutOngoingFirstAttempt.btnSolution.visibility = View.VISIBLE
                }
                binding.layoutOngoingFirstAttempt.btnSolution.setOnClickListener { view ->
                    openFirstAttemptSolution(this, firstAttempt, view)
                }
                // The section breakdown appears only for a non-empty list, and each bind creates a
                // fresh adapter over that list.
                if (firstAttempt.sectionsList != null && firstAttempt.sectionsList.size > 0) {
                    binding.llOngoingFirstAttemptSections.visibility = View.VISIBLE
                    val data = firstAttempt.sectionsList
                    val adapter = TestSectionsAdapter(this, data, false,true,this)
                    binding.rvOngoingFirstAttemptSections.adapter = adapter
                } else {
                    binding.llOngoingFirstAttemptSections.visibility = View.GONE
                }
                // The attempt-info row hides for TB_CMS tests and shows for every other source.
                binding.layoutOngoingFirstAttempt.llAttemptInfo.visibility = (test?.onlineTestType != AppConstants.TestSource.TB_CMS.value).toVisibility()
            } else {
                binding.layoutOngoingFirstAttempt.root.visibility = View.GONE
                binding.llOngoingFirstAttemptSections.visibility = View.GONE
            }
            // The last-attempt title, divider and card are shown or hidden together, so an ongoing
            // test with a single attempt shows only the first block.
            if (lastAttempt != null) {
                binding.tvOngoingLastAttemptTitle.visibility = View.VISIBLE
                binding.ongoingLastAttemptDivider.visibility = View.VISIBLE
                binding.layoutOngoingLastAttempt.root.visibility = View.VISIBLE

                if (lastAttempt.scoredMarks == null) {
                    binding.layoutOngoingLastAttempt.tvScoredMarks.text = getString(R.string.absent)
                    binding.layoutOngoingLastAttempt.tvMaxMarks.visibility = View.GONE
                    binding.layoutOngoingLastAttempt.tvGrade.text = "-"
                } else {
                    binding.layoutOngoingLastAttempt.tvScoredMarks.text = String.format(Locale.getDefault(), "%.2f", lastAttempt.scoredMarks)
                    if (lastAttempt.maxMarks != null) {
                        binding.layoutOngoingLastAttempt.tvMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", lastAttempt.maxMarks)
                    } else {
                        binding.layoutOngoingLastAttempt.tvMaxMarks.text = " / -"
                    }
                    if (TextHelper.isTextNotEmpty(lastAttempt.studentObtainedGrade)) {
                        binding.layoutOngoingLastAttempt.tvGrade.text = lastAttempt.studentObtainedGrade.uppercase(Locale.getDefault())
                    } else {
                        binding.layoutOngoingLastAttempt.tvGrade.text = "-"
                    }
                }
                if (TextHelper.isTextNotEmpty(lastAttempt.studentTimeTaken)) {
                    binding.layoutOngoingLastAttempt.tvTimeTaken.text = TextHelper.formatDuration(lastAttempt.studentTimeTaken, this).toString()
                } else {
                    binding.layoutOngoingLastAttempt.tvTimeTaken.text = "-"
                }
                if (TextUtils.isEmpty(lastAttempt.solutionUrl)) {
                    binding.layoutOngoingLastAttempt.btnSolution.visibility = View.GONE
                } else {
                    binding.layoutOngoingLastAttempt.btnSolution.visibility = View.VISIBLE
                }
                binding.layoutOngoingLastAttempt.btnSolution.setOnClickListener { view ->
                    openLastAttemptSolution(this, lastAttempt, view)
                }
                if (lastAttempt.sectionsList != null && lastAttempt.sectionsList.size > 0) {
                    binding.llOngoingLastAttemptSections.visibility = View.VISIBLE
                    val data = lastAttempt.sectionsList
                    val adapter = TestSectionsAdapter(this, data, false,true,this)
                    binding.rvOngoingLastAttemptSections.adapter = adapter
                } else {
                    binding.llOngoingLastAttemptSections.visibility = View.GONE
                }

            } else {
                binding.layoutOngoingLastAttempt.root.visibility = View.GONE
                binding.llOngoingLastAttemptSections.visibility = View.GONE
                binding.tvOngoingLastAttemptTitle.visibility = View.GONE
                binding.ongoingLastAttemptDivider.visibility = View.GONE
            }
            // Starts INVISIBLE, so the button keeps its space, and is then decided by
            // numberOfAttempts. -1 shows the button with no attempts-left line, and 0 hides both.
            // Any other value, such as 2, fills the attempts-left string with 2 and shows the
            // button; a null count from a null test also lands there.
            binding.layoutTestHeader.btnReattempt.visibility = View.INVISIBLE
            if (presenter.isStudentAbsent())
                // Forcing zero on the test object means an absent student never gets the reattempt
                // button, and the value persists on later binds.
                test?.numberOfAttempts = 0
            if (test?.numberOfAttempts == -1L) {
                binding.llAttemptsLeft.visibility = View.GONE
                binding.layoutTestHeader.btnReattempt.visibility = View.VISIBLE
                binding.layoutTestHeader.btnReattempt.setText(R.string.label_reattempt_test)
            } else if (test?.numberOfAttempts == 0L) {
                binding.layoutTestHeader.btnReattempt.visibility = View.GONE
                binding.llAttemptsLeft.visibility = View.GONE
            } else {
                binding.llAttemptsLeft.visibility = View.VISIBLE
                binding.tvAttemptsLeft.visibility = View.VISIBLE
                binding.tvAttemptsLeft.text = getString(R.string.label_msg_you_have_x_attempt_before_deadline,
                        test?.numberOfAttempts)
                binding.layoutTestHeader.btnReattempt.visibility = View.VISIBLE
                binding.layoutTestHeader.btnReattempt.setText(R.string.label_reattempt_test)
            }

            // Tapping sends the current test to presenter.reattemptTest.
            binding.layoutTestHeader.btnReattempt.setOnClickListener { view -> onReattemptClick(this, view) }
        }else{
            // Completed layout: the ongoing stats, the ongoing last-attempt title and the
            // attempts-left line are all hidden here.
            binding.llOngoingStats.visibility = View.GONE
            binding.llCompletedStats.visibility = View.VISIBLE
            binding.tvOngoingLastAttemptTitle.visibility = View.GONE
            binding.ongoingLastAttemptDivider.visibility = View.GONE
            binding.llAttemptsLeft.visibility = View.GONE

            if (firstAttempt != null) {
                binding.layoutFirstAttempt.root.visibility = View.VISIBLE
                if (firstAttempt.scoredMarks == null) {
                    binding.layoutFirstAttempt.tvScoredMarks.setText(R.string.absent)
                    binding.layoutFirstAttempt.tvMaxMarks.visibility = View.GONE
                    binding.layoutFirstAttempt.tvGrade.text = "-"
                } else {
                    binding.layoutFirstAttempt.tvScoredMarks.text = String.format(Locale.getDefault(), "%.2f", firstAttempt.scoredMarks)
                    if (firstAttempt.maxMarks != null) {
                        binding.layoutFirstAttempt.tvMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", firstAttempt.maxMarks)
                    } else {
                        binding.layoutFirstAttempt.tvMaxMarks.text = " / -"
                    }
                    if (TextHelper.isTextNotEmpty(firstAttempt.studentObtainedGrade)) {
                        binding.layoutFirstAttempt.tvGrade.text = firstAttempt.studentObtainedGrade.uppercase(Locale.getDefault())
                    } else {
                        binding.layoutFirstAttempt.tvGrade.text = "-"
                    }
                }
                // A rank of 0 hides the rank row. For offline tests it also hides the leaderboard
                // button.
                if (firstAttempt.rank != 0) {
                    binding.layoutFirstAttempt.llRank.visibility = View.VISIBLE
                    binding.layoutFirstAttempt.tvRank.text = firstAttempt.rank.toString()
                } else {
                    binding.layoutFirstAttempt.llRank.visibility = View.GONE
                    binding.layoutFirstAttempt.tvRank.text = "-"
                }
                // Highest marks shows the top scored marks over this attempt's max marks, both in
                // two-decimal locale format, with "-" for a missing value.
                if (firstAttempt.maxScoredMarks != null) {
                    binding.layoutFirstAttempt.tvHighestMarks.text = String.format(Locale.getDefault(), "%.2f", firstAttempt.maxScoredMarks)
                } else {
                    binding.layoutFirstAttempt.tvHighestMarks.text = "-"
                }
                if (firstAttempt.maxMarks != null) {
                    binding.layoutFirstAttempt.tvHighestMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", firstAttempt.maxMarks)
                } else {
                    binding.layoutFirstAttempt.tvHighestMaxMarks.text = " /-"
                }
                if (isNotEmpty(firstAttempt.studentTimeTaken)) {
                    binding.layoutFirstAttempt.tvTimeTaken.text = TextHelper.formatDuration(firstAttempt.studentTimeTaken, this)
                    binding.layoutFirstAttempt.tvStudentTimeTaken.text = TextHelper.formatDuration(firstAttempt.studentTimeTaken, this)
                } else {
                    binding.layoutFirstAttempt.tvStudentTimeTaken.text = "-"
                }
                // Average time and average grade fall back to "-" when empty. Grades are
                // upper-cased in the device locale.
                if (isNotEmpty(firstAttempt.avgTimeTaken)) {
                    binding.layoutFirstAttempt.tvAvgTimeTaken.text = TextHelper.formatDuration(firstAttempt.avgTimeTaken, this).toString()
                } else {
                    binding.layoutFirstAttempt.tvAvgTimeTaken.text = "-"
                }
                if (isNotEmpty(firstAttempt.avgGrade)) {
                    binding.layoutFirstAttempt.tvAvgGrade.text = firstAttempt.avgGrade.uppercase(Locale.getDefault())
                } else {
                    binding.layoutFirstAttempt.tvAvgGrade.text = "-"
                }
                // For offline tests the action button becomes "View leaderboard". It is visible
                // only when the first attempt has a rank, and no listener is attached when the
                // stats' testId is -1.
                if (test?.testType == AppConstants.TestMode.Offline.value) {
                    if (firstAttempt.rank == 0) {
                        binding.layoutFirstAttempt.btnAction.visibility = View.GONE
                    } else {
                       binding.layoutFirstAttempt.btnAction.visibility = View.VISIBLE 
                    }
                    binding.layoutFirstAttempt.btnAction.setText(R.string.label_view_leaderboard)
                    if (studentTestStatsv2.testId == null || studentTestStatsv2.testId != -1) {
                        binding.layoutFirstAttempt.btnAction.setOnClickListener { view -> openLeaderboard(this, studentTestStatsv2, view) }
                    }
                } else {
                   // For other test types the same button opens the first attempt's solution, and
                   // only when a solution URL is present.
                   if (TextUtils.isEmpty(firstAttempt.solutionUrl)) {
                       binding.layoutFirstAttempt.btnAction.visibility = View.GONE
                   } else {
                       binding.layoutFirstAttempt.btnAction.visibility = View.VISIBLE 
                       binding.layoutFirstAttempt.btnAction.setOnClickListener { view -> openFirstAttemptSolutionSummary(this, firstAttempt, view) }
                   }
                }
                if (firstAttempt.sectionsList != null && firstAttempt.sectionsList.size > 0) {
                    binding.llFirstAttemptSections.visibility = View.VISIBLE
                    val data = firstAttempt.sectionsList
                    val adapter = TestSectionsAdapter(this, data, false,true,this)
                    binding.rvFirstAttemptSections.adapter = adapter
                } else {
                   binding.llFirstAttemptSections.visibility = View.GONE
                }
                // For TB_CMS tests the highest-marks and average-grade rows hide, and the
                // average-time row shows only when a value exists.
                if (test?.onlineTestType == AppConstants.TestSource.TB_CMS.value) {
                    binding.layoutFirstAttempt.llAvgTimeTaken.visibility = isNotEmpty(firstAttempt.avgTimeTaken).toVisibility()
                    binding.layoutFirstAttempt.llHighestMarks.visibility = View.GONE
                    binding.layoutFirstAttempt.llAvgGrade.visibility = View.GONE
                }
            } else {
                binding.layoutFirstAttempt.root.visibility = View.GONE
                binding.llFirstAttemptSections.visibility = View.GONE
            }

            // Mirrors the first-attempt block for the last attempt. It adds the last-attempt title
            // and divider and leaves out highest marks and average time.
            if (lastAttempt != null) {
                binding.layoutLastAttempt.root.visibility = View.VISIBLE 
                binding.tvLastAttemptTitle.visibility = View.VISIBLE
                binding.lastAttemptDivider.visibility = View.VISIBLE
                if (lastAttempt.scoredMarks == null) {
                    binding.layoutLastAttempt.tvScoredMarks.setText(R.string.absent)
                    binding.layoutLastAttempt.tvMaxMarks.visibility = View.GONE
                    binding.layoutLastAttempt.tvGrade.text = "-"
                } else {
                    binding.layoutLastAttempt.tvScoredMarks.text = String.format(Locale.getDefault(), "%.2f", lastAttempt.scoredMarks)
                    if (lastAttempt.maxMarks != null) {
                        binding.layoutLastAttempt.tvMaxMarks.text = String.format(Locale.getDefault(), " /%.2f", lastAttempt.maxMarks)
                    } else {
                        binding.layoutLastAttempt.tvMaxMarks.text = " / -"
                    }
                    if (TextHelper.isTextNotEmpty(lastAttempt.studentObtainedGrade)) {
                        binding.layoutLastAttempt.tvGrade.text = lastAttempt.studentObtainedGrade.uppercase(Locale.getDefault())
                    } else {
                        binding.layoutLastAttempt.tvGrade.text = "-"
                    }
                }
                if (TextHelper.isTextNotEmpty(lastAttempt.studentTimeTaken)) {
                    binding.layoutLastAttempt.tvTimeTaken.text = TextHelper.formatDuration(lastAttempt.studentTimeTaken, this).toString()
                } else {
                    binding.layoutLastAttempt.tvTimeTaken.text = "-"
                }
                if (TextHelper.isTextNotEmpty(lastAttempt.avgGrade)) {
                    binding.layoutLastAttempt.tvAvgGrade.text = lastAttempt.avgGrade.uppercase(Locale.getDefault())
                } else {
                    binding.layoutLastAttempt.tvAvgGrade.text = "-"
                }
                if (TextUtils.isEmpty(lastAttempt.solutionUrl)) {
                    binding.layoutLastAttempt.btnSolution.visibility = View.GONE
                } else {
                    binding.layoutLastAttempt.btnSolution.visibility = View.VISIBLE
                }
                if (lastAttempt.rank != 0) {
                    binding.layoutLastAttempt.llRank.visibility = View.VISIBLE
                    binding.layoutLastAttempt.tvRank.text = lastAttempt.rank.toString()
                } else {
                    binding.layoutLastAttempt.llRank.visibility = View.GONE
                    binding.layoutLastAttempt.tvRank.text = "-"
                }

                // Bound regardless of the URL; a GONE button ignores taps, so it acts only when
                // the solution URL is non-empty.
                binding.layoutLastAttempt.btnSolution.setOnClickListener { view -> openLastAttemptSolutionSummary(this, lastAttempt, view) }
                if (lastAttempt.sectionsList != null && lastAttempt.sectionsList.size > 0) {
                    binding.llLastAttemptSections.visibility = View.VISIBLE
                    val data = lastAttempt.sectionsList
                    val adapter = TestSectionsAdapter(this, data, false,true,this)
                    binding.rvLastAttemptSections.adapter = adapter
                } else {
                    binding.llLastAttemptSections.visibility = View.GONE
                }
            } else {

                binding.layoutLastAttempt.root.visibility = View.GONE
                binding.llLastAttemptSections.visibility = View.GONE
                binding.tvLastAttemptTitle.visibility = View.GONE
                binding.lastAttemptDivider.visibility = View.GONE
            }
            // With both attempts present, the last attempt's rank label becomes "projected rank".
            // A change is shown only when both ranks are non-zero. Rank change is first minus
            // last, so a smaller number counts as an improvement.
            if (firstAttempt != null && lastAttempt != null) {
                try {

                    binding.layoutLastAttempt.tvRankLabel.setText(R.string.projected_rank)
                    if (firstAttempt.rank != 0 && lastAttempt.rank != 0) {
                        binding.layoutLastAttempt.tvRankChange.visibility = View.VISIBLE
                        // Example: first rank 12 and last 7 give 5, shown as "5" with an up arrow.
                        // First 7 and last 12 give -5, shown as "5" with a down arrow.
                        val i = firstAttempt.rank - lastAttempt.rank
                        if (i > 0) {
                           binding.layoutLastAttempt.tvRankChange.text = i.toString()
                            binding.layoutLastAttempt.tvRankChange.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0)
                        } else if (i != 0) {
                            binding.layoutLastAttempt.tvRankChange.text = (i * -1).toString()
                           binding.layoutLastAttempt.tvRankChange.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
                        }
                    }

                } catch (e: Exception) {
                    // Any failure while showing the rank change hides the indicator instead of
                    // ending the bind.
                    binding.layoutLastAttempt.tvRankChange.visibility = View.GONE
                    e.printStackTrace()
                }

            }
            // The reattempt button never applies to completed stats; INVISIBLE keeps the header
            // spacing unchanged.
            binding.layoutTestHeader.btnReattempt.visibility = View.INVISIBLE
        }
        // The share card appears only with shareability data. The button's look comes from the
        // data manager's generic-share flag: the primary share style when it is YES, the WhatsApp
        // style otherwise.
        val shareabilityData = studentTestStatsv2.shareabilityData
        if (shareabilityData != null) {

            if (presenter.getDataManager().getIsGenericShare() == AppConstants.TriState.YES.value) {
                binding.layoutShare.llShareButton.background = ContextCompat.getDrawable(this, R.drawable.bg_btn_primary)
                binding.layoutShare.ivShareIcon.setImageResource(R.drawable.ic_share_white)
                binding.layoutShare.tvShareLabel.text = getString(R.string.share)
            } else {
                binding.layoutShare.llShareButton.background = ContextCompat.getDrawable(this, R.drawable.bg_btn_share_whatsapp)
                binding.layoutShare.ivShareIcon.setImageResource(R.drawable.ic_whatsapp_outline_iv)
                binding.layoutShare.tvShareLabel.text = getString(R.string.share_on_whatsapp)
            }
            binding.layoutShare.llShareContainer.visibility = View.VISIBLE

            // Org name and logo are written into the template data from the presenter's
            // organization details, so the shared image carries the organization's branding.
            shareabilityData.templateData?.let {
                it.orgName = presenter.organizationDetails?.orgName
                it.orgLogoUrl = presenter.organizationDetails?.appIconUrl

                // Color.parseColor throws IllegalArgumentException for a colour string it cannot
                // parse. That is logged and the layout's colour is kept.
                try {
                    // The heading colour is applied to both the heading and the subheading.
                    shareabilityData.headingColor?.let { colorCode ->
                        binding.tvShareHeading.setTextColor(Color.parseColor(colorCode))
                        binding.tvShareSubHeading.setTextColor(Color.parseColor(colorCode))
                    }
                } catch (e: IllegalArgumentException) {
                    ErrorLogger.logException(e)
                }
                it.testBgUrl?.let { backgroundTestBgUrl ->
                    Glide.with(this).load(backgroundTestBgUrl).into(binding.ivShareTestBg)
                }
                it.scoreBgUrl?.let { backgroundScoreBgUr ->
                    Glide.with(this).load(backgroundScoreBgUr).into(binding.ivShareScoreBg)
                }
                // The template text colour covers every label and value on the share card. The
                // whole block shares one catch, so a bad colour stops the rest of the block.
                try {
                    it.textColor?.let { colorCode ->
                        binding.tvShareTestLabel.setTextColor(Color.parseColor(colorCode))
                        binding.tvShareTestName.setTextColor(Color.parseColor(colorCode))
                        binding.tvShareScoreLabel.setTextColor(Color.parseColor(colorCode))
                        binding.tvShareScore.setTextColor(Color.parseColor(colorCode))
                        binding.tvShareMaxMarks.setTextColor(Color.parseColor(colorCode))
                        binding.tvShareRankLabel.setTextColor(Color.parseColor(colorCode))
                        binding.tvShareRank.setTextColor(Color.parseColor(colorCode))
                    }
                } catch (e: IllegalArgumentException) {
                    ErrorLogger.logException(e)
                }
                test?.testName?.let { testTitle ->
                    binding.tvShareTestName.text = test?.testName
                }
                // Last-attempt values are written after the first-attempt ones, so when both exist
                // the last attempt wins. For example, scores of 40.0 then 52.5 show "52.5", using
                // plain toString rather than the two-decimal format.
                if(firstAttempt!=null){
                    firstAttempt.scoredMarks?.let {
                        binding.tvShareScore.text = it.toString()
                    }
                }
                if(lastAttempt!=null){
                    lastAttempt.scoredMarks?.let {
                        binding.tvShareScore.text = it.toString()
                    }
                }
                if(firstAttempt!=null){
                    firstAttempt.maxMarks?.let {
                        // Max marks are shown as a Double, so 60 becomes " / 60.0".
                        binding.tvShareMaxMarks.text = " / "+it.toDouble()
                    }
                }
                if(lastAttempt!=null ){
                    lastAttempt.maxMarks?.let {
                        binding.tvShareMaxMarks.text = " / "+it.toDouble()
                    }
                }
                // A zero rank is skipped, so the card keeps its previous or default rank text.
                if(firstAttempt!=null && firstAttempt.rank != 0){
                    binding.tvShareRank.text = firstAttempt.rank.toString()
                }
                if(lastAttempt!=null && lastAttempt.rank != 0){
                    binding.tvShareRank.text = lastAttempt.rank.toString()
                }
                it.heading?.let { heading ->
                    binding.tvShareHeading.text = heading
                }
                if (it.subHeading != null) {
                    binding.tvShareSubHeading.text = it.subHeading
                }
            }
            // Tapping captures the current share card view and shares it with the message from
            // shareabilityData.
            binding.layoutShare.llShareButton.setOnClickListener { view -> onShareClick(this, shareabilityData, view) }
        } else {
            binding.layoutShare.llShareContainer.visibility = View.GONE
        }

        // Only when all six sections are null is the pending header shown. Its flag is true only
        // for an Offline test that still has share data.
        if (studentTestStatsv2.challengesCard == null && studentTestStatsv2.canWinCard == null &&
                studentTestStatsv2.challengeFriendCTA == null && studentTestStatsv2.firstAttempt == null &&
                studentTestStatsv2.lastAttempt == null && studentTestStatsv2.resultTime == null) {
            updateResultHeader(test?.testType == AppConstants.TestMode.Offline.value && studentTestStatsv2.shareabilityData != null)
        }
    }

    override fun onBatchStatsLoaded(batchStats: BatchStats, toShowMarksDetails: Boolean) {

    }

    override fun onNoDataAvailable() {
    
    }

    override fun onStatsLoadStarted() {

    }

    /**
     * Lets the presenter trigger the normal back handling.
     */
    override fun onNavigateBack() {
        onBackPressed()
    }

    /**
     * Only the peer challenge request code reloads stats, whatever the result code. The reload
     * rebinds the screen through showTestStats.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1231) {
            test?.let { presenter.fetchTestStats(it.batchTestId, batch?.batchCode) }
        }
    }

    /**
     * The binding is set first so that views exist for everything after it. Both required extras
     * are checked before use. On failure the screen toasts and finishes, returning before
     * injection, so the presenter is never attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTestPerformanceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent == null || intent.getParcelableExtra<Parcelable>("param_test") == null ||
                intent.getParcelableExtra<Parcelable>("param_batch_details") == null) {
            showToast(R.string.error_showing_stats_exclamation_try_again)
            finish()
            return
        }

        test = intent.getParcelableExtra("param_test")
        // The let keeps a null time as null. Only non-null start, end and result times are passed
        // through convertDateFormat.
        test?.startTime = test?.startTime?.let { convertDateFormat(it) }
        test?.endTime = test?.endTime?.let { convertDateFormat(it) }
        test?.resultTime = test?.resultTime?.let { convertDateFormat(it) }
        batch = intent.getParcelableExtra("param_batch_details")
        // Missing flag defaults to false, which selects the completed layout.
        isOngoing = intent.getBooleanExtra(ongoingParamKey, false)

        initDependencies()
        loadData()
    }

    /**
     * The toolbar's home arrow finishes the screen. Any other item is passed to the superclass,
     * whose answer is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Renders a view into a new bitmap. Only when both sizes are positive is the view re-measured
     * to exactly ShareHelper.toPixels of each, for example captureView(v, 300, 200) measures to
     * toPixels(300) by toPixels(200). Otherwise the view's last measured size is used.
     */
    fun captureView(view: View, width: Int, height: Int): Bitmap {
        // Re-measure only when an explicit size is given; otherwise the current layout size is used
        if (width > 0 && height > 0) {
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(ShareHelper.toPixels(width), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(ShareHelper.toPixels(height), View.MeasureSpec.EXACTLY)
            )
        }

        // Laying out at the origin with the measured size gives the view real bounds to draw into,
        // even after a fresh measure.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        // ARGB_8888 takes four bytes per pixel, so a 1080×1500 capture holds about 6.5 MB.
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.background?.draw(canvas)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Passes the date to DateUtils2 with the same literal-Z millisecond pattern as both source and
     * target format. onCreate stores the result back into the test's start, end and result times.
     */
    fun convertDateFormat(date: String): String {
        return DateUtils2.convertDateFormat(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    /**
     * Sends an analytics event tagged with the batch test id, or -1 when test is null, and a fixed
     * screen name. Any exception is logged and swallowed, so tracking cannot interrupt the share
     * flow that calls it.
     */
    fun trackEvent(event: String) {
        try {
            val content = HashMap<String, Any>()
            content["test_id"] = test?.getBatchTestId() ?: -1
            content["screen_name"] = "test_stats_screen"

            Analytics.trackEvent(event, content, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Builds a new bottom sheet on each call, showing the won, lost and not-attempted counts from
     * the "can win" card. Both the close icon and the apply button only dismiss it.
     */
    fun showChallengeWorkSheet(won: Int?, lost: Int?, notAttempted: Int?) {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_challenge_work_bottom_sheet, null)

        val btnApply = view.findViewById<Button>(R.id.tv_apply)
        val ivClose = view.findViewById<ImageView>(R.id.ivClose)
        val tvWon = view.findViewById<TextView>(R.id.tvWon)
        val tvLost = view.findViewById<TextView>(R.id.tvLost)
        val tvNotAttempted = view.findViewById<TextView>(R.id.tvNotAttempted)

        // A null count is shown as "-".
        tvWon.text = won?.toString() ?: "-"
        tvLost.text = lost?.toString() ?: "-"
        tvNotAttempted.text = notAttempted?.toString() ?: "-"

        ivClose.setOnClickListener { view -> onCloseSheetClick(dialog, view) }
        btnApply.setOnClickListener { view -> onApplyClick(dialog, view) }

        // The content view is set after the texts and listeners are ready, then the sheet is
        // shown.
        dialog.setContentView(view)
        dialog.show()
    }


}
