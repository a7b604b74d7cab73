/*
 * Shows fee records in tabs (unpaid, upcoming, paid, plus students when the presenter reports a
 * tutor) and lets the user switch tutor, record fees, change settings or pay. For a tutor,
 * initViews asks the presenter for tutors, onTutorsFetched picks a premium one, selectTutor
 * requests its fee settings, and onFeeSettingsFetched builds the pager on the first reply; other
 * roles get the pager at once. Switching tutor saves the id and restarts the activity.
 * setupViewPager sets pagerAdapter, unpaidFragment and upcomingFragment, which openPayFee,
 * refreshPaidTab and the page listener all read. A successful pay result (776) refreshes the
 * source tab and moves to the paid tab.
 */
package co.valmera.app.ui.tutor.feemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import co.valmera.app.R;
import co.valmera.app.data.model.base.TutorBaseModel;
import co.valmera.app.data.model.caretaker.GetTutorsModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.student.payfee.PayFeeActivity;
import co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity;
import co.valmera.app.ui.tutor.feemanagement.paid.PaidFragment;
import co.valmera.app.ui.tutor.feemanagement.settings.PaymentSettingsActivity;
import co.valmera.app.ui.tutor.feemanagement.students.list.PaymentStudentsFragment;
import co.valmera.app.ui.tutor.feemanagement.unpaid.UnpaidFragment;
import co.valmera.app.ui.tutor.feemanagement.upcoming.UpcomingFragment;
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.ImageUtils;

import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.databinding.ActivityPaymentsBinding;

import co.valmera.app.utils.DeeplinkNavigator;


import java.util.ArrayList;

import javax.inject.Inject;

public class PaymentsActivity extends BaseActivity implements MvpView, UnpaidFragment.UnpaidListener,
        UpcomingFragment.UpcomingListener, PaymentStudentsFragment.PaymentStudentsListener,
        TutorSwitcherAdapter.OnTutorSelectedListener {

    /**
     * Injected in injectDependencies, which onCreate runs before initViews, since nearly every
     * setup step calls the presenter.
     */
    @Inject
    public MvpPresenter<MvpView> presenter;
    /**
     * Stays null until setupViewPager runs; onFeeSettingsFetched uses that null to build the tabs
     * only once.
     */
    public BatchDetailsPagerAdapter pagerAdapter;
    public UpcomingFragment upcomingFragment;
    public UnpaidFragment unpaidFragment;
    public ActivityPaymentsBinding binding;
    /**
     * Set by setupHelpVideo only when a help video of the payments type exists; otherwise it stays
     * null and the help button is hidden.
     */
    public HelpVideoData helpVideo = null;
    /**
     * Read by the delayed tab jump in setupViewPager, so it has to be filled before initViews can
     * build the pager.
     */
    public String tabName = null;
    /**
     * Null until selectTutor runs, and it never runs for non-tutor roles; the premium checks in
     * onOptionsItemSelected treat null as not premium.
     */
    public TutorBaseModel selectedTutor;
    public BottomSheetDialog bottomSheet;
    public TutorSwitcherAdapter tutorsAdapter;
    /**
     * Read only by onCreateOptionsMenu for non-tutor roles; each page change resets it to false.
     */
    public boolean payEnabled;

    @Override
    public void onUnpaidRefresh() {
        // Loads unpaid data only if the fragment is attached and has not loaded yet, so repeated
        // refresh calls do not fetch twice.
        if (unpaidFragment != null) {
            if (unpaidFragment.isAdded()) {
                if (!unpaidFragment.isDataLoaded()) {
                    unpaidFragment.loadData();
                }
            }
        }
    }

    @Override
    public void onEmptyEvent() {

    }

    @Override
    public void onRetry() {
        // Builds a new adapter; fragments the fragment manager already holds are found and reused,
        // not created again.
        setupViewPager();
    }

    @Override
    public void onTutorSelected(TutorBaseModel tutor) {
        // The saved id is what onTutorsFetched compares with getCaretakerTutorId after the
        // restart, so this tutor gets selected.
        presenter.saveTutorId(tutor.getTutorId());

        bottomSheet.dismiss();
        // Restarting rebuilds the tutor list, selection, fee settings and tabs for the new tutor
        // instead of patching the current screen.
        startActivity(new Intent(PaymentsActivity.this, PaymentsActivity.class));
        finish();
    }


    @Override
    public void setPayEnabled(boolean isPayEnabled) {
        this.payEnabled = isPayEnabled;
        // Rerunning setupToolbar calls setSupportActionBar again, which rebuilds the options menu
        // so the pay item follows the new flag.
        setupToolbar();
    }

    @Override
    public void onTabSelected(int position) {
        // The selected tab position goes straight to the presenter for the instalment fee request.
        presenter.fetchInstalmentFee(position);
    }

    /**
     * The unused view parameter lets this serve as a click-listener method reference.
     */
    private void openHelpVideo(View view) {
        DeeplinkNavigator.INSTANCE.openHelpVideo(PaymentsActivity.this, helpVideo);
    }

    public final void openFeeRecord() {
        Intent intent = new Intent(this, FeeRecordActivity.class);
        // onActivityResult acts only on 776, so finishing this screen triggers no refresh here.
        startActivityForResult(intent, 991);
    }

    public final void openPayFee() {
        // Uses the page now on screen; only the unpaid and upcoming tabs can pay, so on the paid
        // or students tab nothing starts.
        BaseFragment baseFragment = (BaseFragment) pagerAdapter.getItem(binding.viewPager.getCurrentItem());

        Intent intent = new Intent(this, PayFeeActivity.class);

        if (baseFragment instanceof UnpaidFragment) {
            ArrayList<FeeTransaction> feeTransactions = unpaidFragment.getUpcomingItems();

            // A null or empty item list starts nothing, so the pay screen never opens without
            // transactions.
            if (feeTransactions != null && feeTransactions.size() > 0) {
                intent.putParcelableArrayListExtra("PARAM_TRANSACTIONS", feeTransactions);
                startActivityForResult(intent, 776);
            }
        } else if (baseFragment instanceof UpcomingFragment) {
            ArrayList<FeeTransaction> feeTransactions = upcomingFragment.getUpcomingItems();

            if (feeTransactions != null && feeTransactions.size() > 0) {
                intent.putParcelableArrayListExtra("PARAM_TRANSACTIONS", feeTransactions);
                startActivityForResult(intent, 776);
            }
        }
    }

    public final void openPaymentSettings() {
        startActivity(new Intent(this, PaymentSettingsActivity.class)
                .putExtra("PARAM_CURRENT_TUTOR_ID", selectedTutor.getTutorId()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed payment from openPayFee (776 with RESULT_OK) refreshes the lists.
        if (requestCode == 776 && resultCode == RESULT_OK) {
            refreshPaidTab();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPaymentsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Read before initViews, because initViews may build the pager, and its delayed jump reads
        // tabName.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_TAB_NAME")) {
            tabName = getIntent().getStringExtra("EXTRA_TAB_NAME");
        }

        injectDependencies();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tutors always get the add and settings menu; other roles get a single Pay item only
        // while payEnabled is true, else an empty menu.
        if (presenter.isTutor()) {
            getMenuInflater().inflate(R.menu.menu_payments, menu);

        } else if (payEnabled) {
            getMenuInflater().inflate(R.menu.menu_single_option, menu);
            menu.findItem(R.id.option_1).setTitle(R.string.pay);

        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Detaches before super so presenter callbacks stop reaching a destroyed activity.
        if (presenter != null) {
            presenter.onDetach();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            finish();
            return true;
        }

        if (item.getItemId() == R.id.item_add) {
            // Recording a fee needs a premium selected tutor; otherwise, or with no tutor yet, the
            // upgrade sheet is shown.
            if (selectedTutor != null && selectedTutor.getPremiumStatus() == AppConstants.TriState.YES.getValue())
                openFeeRecord();
            else new UpgradeProTutorFragment().show(getSupportFragmentManager(), UpgradeProTutorFragment.TAG);

            return true;
        }

        if (item.getItemId() == R.id.item_settings) {
            // Same premium rule as the add item; openPaymentSettings dereferences selectedTutor,
            // and this check keeps it from running while that is null.
            if (selectedTutor != null && selectedTutor.getPremiumStatus() == AppConstants.TriState.YES.getValue())
                openPaymentSettings();
            else new UpgradeProTutorFragment().show(getSupportFragmentManager(), UpgradeProTutorFragment.TAG);

            return true;
        }

        if (item.getItemId() == R.id.option_1) {
            openPayFee();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void showBottomSheet() {
        bottomSheet.show();
    }

    public void refreshPaidTab() {
        // Reloads the tab the payment came from, then animates to the paid tab, whose position
        // getFragmentKey finds from its title.
        BaseFragment baseFragment = (BaseFragment) pagerAdapter.getItem(binding.viewPager.getCurrentItem());
        if (baseFragment instanceof UnpaidFragment) {
            unpaidFragment.refreshData(true);
        } else if (baseFragment instanceof UpcomingFragment) {
            upcomingFragment.refreshData(true);
        }

        binding.viewPager.setCurrentItem(pagerAdapter.getFragmentKey(getString(R.string.paid_caps)), true);
    }

    public final void initViews() {
        // setupBottomSheet must create tutorsAdapter before the tutor reply arrives, because
        // onTutorsFetched and selectTutor use it.
        setupToolbar();
        setupBottomSheet();

        if (presenter.isTutor()) {
            // For tutors the pager is not built here; it waits for the chosen tutor's fee
            // settings.
            presenter.fetchTutors();
        } else {
            setupViewPager();
        }
        setupHelpVideo();
        setupTutorSwitch();
    }

    @Override
    public void onTutorsFetched(GetTutorsModel getTutorsModel) {
        // No tutors means nothing to show: a toast, then the screen closes.
        if (getTutorsModel.getGetTutors().getTutorsList().size() < 1) {
            showToast(getString(R.string.error_fetching_data_please_try_again));
            finish();
        } else if (getTutorsModel.getGetTutors().getTutorsList().size() < 2) {
            // With exactly one tutor the switcher is hidden; that tutor must be premium or the
            // screen closes.
            TutorBaseModel tutorModel = getTutorsModel.getGetTutors().getTutorsList().get(0);
            if (tutorModel.getPremiumStatus() == AppConstants.TriState.YES.getValue()) {
                selectTutor(tutorModel);
                binding.llSelectTutor.setVisibility(View.GONE);
            } else {
                showToast(getString(R.string.premium_only_access));
                finish();
            }
        } else {
            binding.llSelectTutor.setVisibility(View.VISIBLE);
            tutorsAdapter.clearTutors();

            boolean isTutorExpired = true;

            // Only premium tutors are offered; the one matching the saved caretaker tutor id is
            // selected. Example: tutors A, B, C with B and C premium and A's id saved: the list
            // holds B and C, nothing matches, and the fallback below selects B.
            for (TutorBaseModel tutorModel : getTutorsModel.getGetTutors().getTutorsList()) {
                if (tutorModel.getPremiumStatus() == AppConstants.TriState.YES.getValue()) {
                    tutorsAdapter.addTutor(tutorModel);
                    if (tutorModel.getTutorId() == presenter.getCaretakerTutorId()) {
                        selectTutor(tutorModel);
                        isTutorExpired = false;
                    }
                }
            }

            if (isTutorExpired) {
                // No premium tutors among several also closes the screen; otherwise the first
                // premium tutor in the list is used.
                if (tutorsAdapter.getItemCount() < 1) {
                    showToast(getString(R.string.premium_only_access));
                    finish();
                } else {
                    selectTutor(tutorsAdapter.getTutorList().get(0));
                }
            }
        }
    }

    /**
     * The chosen tutor's fee settings (and tax rate) are in, so the tabs can be built for that tutor.
     */
    @Override
    public void onFeeSettingsFetched(FeeSettingsModel feeSettings) {
        // Later fee-settings replies leave the existing tabs in place.
        if (pagerAdapter == null) setupViewPager();
    }

    public final void selectTutor(TutorBaseModel tutorModel) {
        selectedTutor = tutorModel;

        // Stores the id for the tick without notifying the adapter; rows show it when next bound.
        tutorsAdapter.setSelectedTutorId(tutorModel.getTutorId());
        binding.tvTutorName.setText(tutorModel.getName());

        ImageUtils.loadImage(binding.ivTutor, tutorModel.getImageUrl(), tutorModel.getName());
        // Sends -1 when the chosen tutor is the logged-in tutor, else the chosen id. Example: a
        // tutor with user id 42 choosing 42 sends -1; a caretaker choosing 57 sends 57, since
        // getSelectedTutorId is -1 for non-tutors.
        presenter.fetchFeeSettings(tutorModel.getTutorId() == presenter.getSelectedTutorId() ? -1 : tutorModel.getTutorId());
    }

    private void dismissBottomSheet(View view) {
        bottomSheet.dismiss();
    }

    public final void setupBottomSheet() {
        bottomSheet = new BottomSheetDialog(this);

        View view = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_user_list, null);
        TextView tvHeading = view.findViewById(R.id.tv_heading);
        RecyclerView rvUsers = view.findViewById(R.id.rv_users);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);

        tvHeading.setText(R.string.view_as);

        // Starts empty with selection -1, so no row is ticked until selectTutor runs; the activity
        // is both context and tap listener.
        tutorsAdapter = new TutorSwitcherAdapter(PaymentsActivity.this, new ArrayList<>(), -1, PaymentsActivity.this);
        rvUsers.setAdapter(tutorsAdapter);
        rvUsers.setLayoutManager(new LinearLayoutManager(PaymentsActivity.this));

        tvCancel.setOnClickListener(v -> dismissBottomSheet(v));

        bottomSheet.setContentView(view);
    }

    public final void setupTutorSwitch() {
        binding.llSelectTutor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheet();
            }
        });
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        // The presenter needs the view attached before initViews asks it to load or report
        // anything.
        presenter.attachView(this);
    }

    public final void setupHelpVideo() {
        if (presenter.getHelpVideos() != null) {
            for (HelpVideoData helpVideoData : presenter.getHelpVideos()) {
                // The first non-null help video whose type equals the payments permission value
                // wins.
                if (helpVideoData != null && helpVideoData.getType().equals(AppConstants.TutorPermission.PAYMENTS.getValue())) {
                    helpVideo = helpVideoData;
                    break;
                }
            }
            // Shown only to tutors; the click listener is set even when the button is hidden. If
            // no help videos exist at all, none of this runs.
            if (helpVideo != null && presenter.isTutor()) {
                binding.layoutHelpVideo.getRoot().setVisibility(View.VISIBLE);
                binding.layoutHelpVideo.tvHelpVideo.setText(helpVideo.getButtonText());
            } else {
                binding.layoutHelpVideo.getRoot().setVisibility(View.GONE);
            }

            binding.layoutHelpVideo.getRoot().setOnClickListener(this::openHelpVideo);
        }
    }

    public final void setupViewPager() {
        // Titles go in first so getFragmentKey can turn a title into a position for findFragment.
        // Positions are unpaid 0, upcoming 1, paid 2 and, for tutors, students 3.
        pagerAdapter = new BatchDetailsPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addTitle(getString(R.string.unpaid));
        pagerAdapter.addTitle(getString(R.string.upcoming_caps));
        pagerAdapter.addTitle(getString(R.string.paid_caps));
        if (presenter.isTutor()) {
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_students));
        }

        // Reuses a fragment the fragment manager still holds for this position, so recreating the
        // screen does not stack duplicate fragments.
        unpaidFragment = (UnpaidFragment) BatchDetailsPagerAdapter.findFragment(getSupportFragmentManager(), binding.viewPager.getId(), pagerAdapter.getFragmentKey(getString(R.string.unpaid)));
        if (unpaidFragment == null) {
            // The flag is true for students and parents, the payer view; tutors get false.
            unpaidFragment = UnpaidFragment.newInstance(presenter.isStudent() || presenter.isParent());
        }
        pagerAdapter.addFragment(unpaidFragment);

        upcomingFragment = (UpcomingFragment) BatchDetailsPagerAdapter.findFragment(getSupportFragmentManager(), binding.viewPager.getId(),
                pagerAdapter.getFragmentKey(getString(R.string.upcoming_caps)));
        if (upcomingFragment == null) {
            upcomingFragment = UpcomingFragment.newInstance(presenter.isStudent() || presenter.isParent());
        }
        pagerAdapter.addFragment(upcomingFragment);

        PaidFragment paidFragment = (PaidFragment) BatchDetailsPagerAdapter.findFragment(getSupportFragmentManager(), binding.viewPager.getId(),
                pagerAdapter.getFragmentKey(getString(R.string.paid_caps)));
        if (paidFragment == null) {
            paidFragment = PaidFragment.newInstance(presenter.isStudent() || presenter.isParent() ? true : false);
        }
        pagerAdapter.addFragment(paidFragment);

        if (presenter.isTutor()) {
            PaymentStudentsFragment studentsFragment = (PaymentStudentsFragment) BatchDetailsPagerAdapter.findFragment(getSupportFragmentManager(), binding.viewPager.getId(),
                    pagerAdapter.getFragmentKey(getString(R.string.view_pager_batch_details_students)));
            if (studentsFragment == null) {
                studentsFragment = PaymentStudentsFragment.newInstance();
            }
            pagerAdapter.addFragment(studentsFragment);
        }

        binding.viewPager.setAdapter(pagerAdapter);
        // A limit equal to the page count keeps every tab alive off screen, so the fields set
        // above keep pointing at live fragments.
        binding.viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        binding.tabLayout.setupWithViewPager(binding.viewPager);

        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                BaseFragment baseFragment = (BaseFragment) pagerAdapter.getItem(i);
                // Tabs load lazily the first time they are selected.
                if (!baseFragment.isDataLoaded()) {
                    baseFragment.loadData();
                }

                upcomingFragment.refreshAdapter();
                unpaidFragment.refreshAdapter();

                // The Pay item is hidden on every page change until something calls
                // setPayEnabled(true) again.
                setPayEnabled(false);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Jump to the tab requested through the intent once the pager is set up
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The name is uppercased before lookup; a name with no matching title (-1) leaves
                // the pager on its first tab.
                if (!TextUtils.isEmpty(tabName)) {
                    if (pagerAdapter.getFragmentKey(tabName.toUpperCase()) != -1) {
                        binding.viewPager.setCurrentItem(pagerAdapter.getFragmentKey(tabName.toUpperCase()));
                    }
                }
            }
        }, 250);
    }

    public final void setupToolbar() {
        // setSupportActionBar must follow setting the icon and precede getSupportActionBar, which
        // returns the bar set here.
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);

        getSupportActionBar().setTitle(getString(R.string.drawer_option_payments));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
