/*
 * Collects the schedule, attempt limit, result release and SMS choices for a test that is being
 * created or edited, and reports each choice to the host activity through TestTimingsListener.
 * Arguments written by newInstance are read back in setUp, which chooses one of two layouts: a
 * start/end window for online tests from the CLP_CMS or TB_CMS sources, and a single date plus
 * time for every other test. Date pickers chain into time pickers, and each finished pick updates
 * a shared Calendar field, pushes it to the listener and refreshes its label. onSubmitClicked
 * validates the window, attempts and result options, then hands off to submitTest or calls
 * saveTest directly.
 */
package co.valmera.app.ui.tutor.createtest.testtimings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import co.valmera.app.utils.ViewUtils;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment;
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment;
import co.valmera.app.utils.AppConstants;

import co.valmera.app.databinding.FragmentTestTimingsBinding;

import java.util.Calendar;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Presents UI to configure various test timings and compose and submit information to the Activity
 */
public class TestTimingsFragment extends BaseFragment {

    public static final String TAG = TestTimingsFragment.class.getSimpleName();

    /**
     * Injected in injectDependencies, which onCreateView calls, so it is attached whenever the
     * view exists; onDestroy detaches it.
     */
    @Inject
    public TestPresenter<Object> presenter;

    public BatchBaseModel batchModel;
    public TestBaseModel testModel;

    /**
     * Used only by the single date-plus-time layout; the picker callbacks create these Calendars
     * lazily when the arguments left them null.
     */
    public Calendar testDate;
    public Calendar testTime;
    /**
     * Used by the start/end layout; each holds a full date and time, built in two steps by the
     * date picker and then the time picker.
     */
    public Calendar startTime;
    public Calendar endTime;
    public Calendar resultTime;

    /**
     * Set once a label has shown the value or the time picker has opened in edit mode; in edit
     * mode a false flag makes the next time picker open at the current clock time, and makes
     * submitTest re-send the stored value.
     */
    public boolean startTimeSelected = false;
    public boolean endTimeSelected = false;
    public boolean resultTimeSelected = false;
    /**
     * True only when a result time came in through the arguments; showResultTimePicker reads it so
     * a result time the user picks for the first time while editing opens at the stored value.
     */
    public boolean hasResultTime = false;

    /**
     * Attempt limit from the arguments; -1 in edit mode means unlimited, and onSubmitClicked
     * overwrites it with the validated entry before submitTest sends it.
     */
    public long attempts = 0L;
    public boolean isEdit = false;

    public TestTimingsListener listener;

    public FragmentTestTimingsBinding binding;

    public TestTimingsFragment() {
        // Required empty public constructor
    }

    /**
     * testBaseModel is read here for its attempt count, so it must be non-null; the key strings
     * must match the ones setUp reads back.
     */
    public static TestTimingsFragment newInstance(BatchBaseModel batchBaseModel, TestBaseModel testBaseModel, Calendar date, Calendar time, Calendar startTime, Calendar endTime, Calendar resultTime,Boolean isEdit) {
        TestTimingsFragment fragment = new TestTimingsFragment();
        Bundle args = new Bundle();
        args.putParcelable("param_batch_details", batchBaseModel);
        args.putParcelable("param_test", testBaseModel);
        args.putSerializable("param_date", date);
        args.putSerializable("param_time", time);
        args.putSerializable("PARAM_START_TIME", startTime);
        args.putSerializable("PARAM_END_TIME", endTime);
        args.putSerializable("PARAM_RESULT_TIME", resultTime);
        args.putLong("PARAM_NOA", testBaseModel.getNumberOfAttempts());
        args.putBoolean("PARAM_IS_EDIT", isEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setUp(View view) {
        // Without arguments the method returns before any field is read or any listener is set, so
        // the screen stays inert.
        if (getArguments() == null) return;

        batchModel = getArguments().getParcelable("param_batch_details");
        testModel = getArguments().getParcelable("param_test");
        testDate = (Calendar) getArguments().getSerializable("param_date");
        testTime = (Calendar) getArguments().getSerializable("param_time");
        startTime = (Calendar) getArguments().getSerializable("PARAM_START_TIME");
        endTime = (Calendar) getArguments().getSerializable("PARAM_END_TIME");
        resultTime = (Calendar) getArguments().getSerializable("PARAM_RESULT_TIME");
        // Recorded before any picker runs, because later picks may create resultTime and hide
        // whether one was supplied.
        hasResultTime = resultTime != null;
        attempts = getArguments().getLong("PARAM_NOA");
        isEdit = getArguments().getBoolean("PARAM_IS_EDIT",false);

        // Online branch: labels are filled only for the values that were supplied; the update*Text
        // calls also mark those values as selected.
        if (testModel.getTestType() == AppConstants.TestMode.Online.getValue()) {
            if (startTime != null) {
                updateStartTimeText();
            }
            if (endTime != null) {
                updateEndTimeText();
            }
            if (resultTime != null) {
                updateResultDateText();
            }
            // Only PRO_PROFS online tests also show the single date/time layout, and they go
            // through that path on submit as well.
            binding.layoutDateTime.setVisibility(ViewUtils.toVisibility(testModel.getOnlineTestType() == AppConstants.TestSource.PRO_PROFS.getValue()));

            // TB_CMS tests are fixed at one attempt: the field is locked to "1" and the unlimited
            // option is swapped for a note.
            if (testModel.getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue()){
                binding.etAttempts.setEnabled(false);
                binding.etAttempts.setText("1");
                binding.cbUnlimitedAttempts.setVisibility(View.GONE);
                binding.tvSingleAttempt.setVisibility(View.VISIBLE);
            }
        } else {
            binding.layoutStartEnd.setVisibility(View.GONE);
            binding.layoutDateTime.setVisibility(View.VISIBLE);
            if (testDate != null) {
                updateTestDateText();
            }
            if (testTime != null) {
                updateTestTimeText();
            }
        }

        // An edited test saved with -1 (unlimited) stays unlimited, with both controls locked; an
        // attempts value of 0 leaves the field at its layout default.
        if (isEdit && attempts==-1){
            binding.cbUnlimitedAttempts.setEnabled(false);
            binding.cbUnlimitedAttempts.setChecked(true);
            binding.etAttempts.setEnabled(false);
        }else if (attempts > 0)
            binding.etAttempts.setText(attempts+ "");
        binding.swSms.setChecked(ViewUtils.isTrue(presenter.getDataManager().getSmsPreference()));

        setupResultSection(testModel);

        // The button reads "Next" only for a new offline test when the presenter asks for another
        // step; edit mode and online tests always show "Assign test".
        if (presenter.shouldShowNextStep() && testModel.getTestType() == AppConstants.TestMode.Offline.getValue() && !isEdit)
            binding.btnAssign.setText(R.string.label_next);
        else
            binding.btnAssign.setText(R.string.assign_test);

        // Runs last so no click can reach the pickers or submit before the fields above are
        // loaded.
        setClickListeners();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the listener; attaching to any other context fails at once instead
        // of on the first callback.
        if (context instanceof TestTimingsListener) {
            listener = (TestTimingsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection happens after inflation so presenter.attachView receives a fragment whose
        // binding is already set.
        binding = FragmentTestTimingsBinding.inflate(inflater, container, false);
        injectDependencies();
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        if (presenter != null)
            presenter.detachView();
        // Cleared in both onDestroy and onDetach so no callback reaches the activity after the
        // fragment leaves it.
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Needs a date first, because the past-time check for online tests combines testDate with the
     * chosen hour and minute.
     */
    public void showTestTimePicker() {
        if (testDate == null) {
            showToast(getString(R.string.select_date_first));
            return;
        }

        TimePickerDialogFragment tpdf = new TimePickerDialogFragment();
        if (testTime != null)
            tpdf.setTime(testTime.get(Calendar.HOUR_OF_DAY), testTime.get(Calendar.MINUTE), false);

        tpdf.setOnTimeSetListener((hourOfDay, minutes) -> {
            if (testTime == null)
                testTime = Calendar.getInstance();
            // For online tests a time earlier than now is refused and the picker reopens; nothing
            // is stored until a later time is chosen. Offline tests accept any time.
            if (presenter.isTimeBeforeNow(testDate, hourOfDay, minutes) && testModel.getTestType() == AppConstants.TestMode.Online.getValue()) {
                showMessage(getString(R.string.online_test_time_should_after_current_time));
                showTestTimePicker();
            } else {
                testTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                testTime.set(Calendar.MINUTE, minutes);
                listener.setTestTime(testTime);
                updateTestTimeText();
            }
        });
        tpdf.show(getChildFragmentManager(), TimePickerDialogFragment.TAG);
    }

    public void showResultDatePicker() {
        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        // The stored value is copied into a new Calendar, so reading it for the picker leaves
        // resultTime untouched; a null value lets the picker use its own default.
        if (resultTime != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(resultTime.getTimeInMillis());
            datePickerDialogFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        datePickerDialogFragment.setOnDateSetListener((year, month, day) -> onResultDateSet(year,month,day));
        datePickerDialogFragment.show(getChildFragmentManager(), DatePickerDialogFragment.TAG);
    }

    public void showTestDatePicker() {
        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        if (testDate != null)
            datePickerDialogFragment.setDate(testDate.get(Calendar.YEAR), testDate.get(Calendar.MONTH), testDate.get(Calendar.DAY_OF_MONTH));
        // Offline tests cannot be dated before the batch was created; the presenter turns the
        // batch's date string into millis for the limit.
        if (testModel.getTestType() == AppConstants.TestMode.Offline.getValue())
            datePickerDialogFragment.setMinDate(presenter.parseDateMillis(batchModel.getCreatedDate()));
        datePickerDialogFragment.setOnDateSetListener(this::onTestDateSet);
        datePickerDialogFragment.show(getChildFragmentManager(), DatePickerDialogFragment.TAG);
    }

    public void showStartDatePicker() {
        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        if (startTime != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime.getTimeInMillis());
            datePickerDialogFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        datePickerDialogFragment.setOnDateSetListener(this::onStartDateSet);
        datePickerDialogFragment.show(getChildFragmentManager(), DatePickerDialogFragment.TAG);
    }

    public void showEndDatePicker() {
        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        if (endTime != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(endTime.getTimeInMillis());
            datePickerDialogFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        datePickerDialogFragment.setOnDateSetListener(this::onEndDateSet);
        datePickerDialogFragment.show(getChildFragmentManager(), DatePickerDialogFragment.TAG);
    }

    @SuppressLint("SetTextI18n")
    public final void setupResultSection(TestBaseModel testModel) {
        // Result-release options (at end or custom) exist only for online CLP_CMS and TB_CMS
        // tests; every other test gets a plain show-rank switch.
        boolean showOptions = testModel.getTestType() == AppConstants.TestMode.Online.getValue()
                && (testModel.getOnlineTestType() == AppConstants.TestSource.CLP_CMS.getValue()
                || testModel.getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue());

        // The explanatory message is hidden for TB_CMS tests, whichever label the branch below
        // would give it.
        binding.tvResultMessage.setVisibility(ViewUtils.toVisibility(testModel.getOnlineTestType() != AppConstants.TestSource.TB_CMS.getValue()));

        if (showOptions) {
            binding.swTestResult.setText(getString(R.string.fragment_test_timings_sw_test_result_text));
            binding.tvResultMessage.setText(R.string.result_combination_msg);
        } else {
            binding.swTestResult.setText(R.string.show_rank);
            binding.tvResultMessage.setText(R.string.push_toggle_to_give_rank);
        }
        // resultCheck 0 turns the switches off, 1 turns them on and restores the saved choice; any
        // other value leaves the switches at their layout state.
        switch (testModel.getResultCheck()) {
            case 0:
                binding.swTestResult.setChecked(false);
                binding.swResultSms.setChecked(false);
                binding.swResultSms.setEnabled(false);
                break;
            case 1:
                binding.swTestResult.setChecked(true);
                binding.swResultSms.setEnabled(true);
                if (showOptions) {
                    binding.layoutResultOptions.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(testModel.getResultTime())) {
                        // A saved result time equal to the end time string means results were set
                        // to appear at the end; any other non-empty value is a custom time.
                        if (testModel.getResultTime().equalsIgnoreCase(testModel.getEndTime())) {
                            binding.rbResultAtEnd.setChecked(true);
                        } else {
                            binding.rbResultCustom.setChecked(true);
                            binding.layoutCustomResult.setVisibility(View.VISIBLE);
                            if (this.resultTime != null)
                                binding.tvResultTime.setText(presenter.formatDateTime(this.resultTime));
                        }
                    }
                }
                boolean isResultSmsEnabled = testModel.getResultSMS() == AppConstants.TriState.YES.getValue();
                binding.swResultSms.setChecked(isResultSmsEnabled);

                break;
        }

        // Registered after the initial setChecked calls above, so restoring the saved state does
        // not run this listener or change testModel.
        binding.swTestResult.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning results on also turns result SMS on by default; the option radio is
                // pre-selected from whether the model already has a result time.
                if (b) {
                    binding.swResultSms.setEnabled(true);
                    binding.swResultSms.setChecked(true);
                    if (showOptions) {
                        binding.layoutResultOptions.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(testModel.getResultTime())) {
                            binding.rbResultAtEnd.setChecked(true);
                        } else {
                            binding.rbResultCustom.setChecked(true);
                            binding.layoutCustomResult.setVisibility(View.VISIBLE);
                            if (resultTime != null)
                                binding.tvResultTime.setText(presenter.formatDateTime(resultTime));
                        }
                    }
                    testModel.setResultCheck(1);

                } else {
                    binding.swResultSms.setChecked(false);
                    binding.swResultSms.setEnabled(false);
                    testModel.setResultCheck(0);
                    binding.layoutResultOptions.setVisibility(View.GONE);
                }
            }
        });

        // The two radio buttons are kept exclusive by hand: checking either one unchecks the other
        // in its own handler.
        binding.tvResultAtEnd.setOnClickListener(view -> binding.rbResultAtEnd.setChecked(true));
        binding.rbResultAtEnd.setOnCheckedChangeListener((compoundButton, b) -> onResultAtEndChecked(compoundButton, b));

        binding.tvResultCustom.setOnClickListener(view -> binding.rbResultCustom.setChecked(true));
        binding.rbResultCustom.setOnCheckedChangeListener((compoundButton, b) -> onResultCustomChecked(compoundButton, b));
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    /**
     * Only the date parts are set, so any hour and minute already in startTime remain until the
     * time picker chained below replaces them.
     */
    private void onStartDateSet(int year, int month, int dayOfMonth) {
        if (startTime == null) {
            startTime = Calendar.getInstance();
        }

        startTime.set(Calendar.YEAR, year);
        startTime.set(Calendar.MONTH, month);
        startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        showStartTimePicker();
    }

    private void onEndDateSet(int year, int month, int dayOfMonth) {
        if (endTime == null) {
            endTime = Calendar.getInstance();
        }

        endTime.set(Calendar.YEAR, year);
        endTime.set(Calendar.MONTH, month);
        endTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        showEndTimePicker();
    }

    /**
     * Same two-step flow as start and end: the date is set here and the result time picker opens
     * straight after.
     */
    private void onResultDateSet(int year, int month, int dayOfMonth) {
        if (resultTime == null) {
            resultTime = Calendar.getInstance();
        }

        resultTime.set(Calendar.YEAR, year);
        resultTime.set(Calendar.MONTH, month);
        resultTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        showResultTimePicker();
    }

    /**
     * startTime is never null here, because onStartDateSet creates it before opening this picker;
     * the label now uses formatDateTime, not the formatDateTimeLabel used in setUp.
     */
    private void onStartTimeSet(int hourOfDay, int minutes) {
        startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        startTime.set(Calendar.MINUTE, minutes);

        listener.setStartTime(startTime);
        binding.tvStartTime.setText(presenter.formatDateTime(startTime));
    }

    private void onEndTimeSet(int hourOfDay, int minutes) {
        endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        endTime.set(Calendar.MINUTE, minutes);

        listener.setEndTime(endTime);
        binding.tvEndTime.setText(presenter.formatDateTime(endTime));
    }

    private void onResultTimeSet(int hourOfDay, int minutes) {
        resultTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        resultTime.set(Calendar.MINUTE, minutes);

        listener.setResultDate(resultTime);
        binding.tvResultTime.setText(presenter.formatDateTime(resultTime));
    }

    /**
     * Unlike the start/end flow, the test date is reported to the activity at once, without a
     * chained time picker.
     */
    private void onTestDateSet(int year, int month, int day) {
        if (testDate == null) {
            testDate = Calendar.getInstance();
        }

        testDate.set(Calendar.YEAR, year);
        testDate.set(Calendar.MONTH, month);
        testDate.set(Calendar.DAY_OF_MONTH, day);

        listener.setTestDate(testDate);
        updateTestDateText();
    }

    /**
     * When startTime is null the picker is left without a preset time.
     */
    public final void showStartTimePicker() {
        TimePickerDialogFragment tpdf = new TimePickerDialogFragment();
        if (startTime != null) {
            Calendar calendar = Calendar.getInstance();
            // When editing, the first opening starts from the current time
            if (isEdit) {
                // Example: editing a test whose arguments carried no start time but whose start
                // date was just picked, the first open shows the current time and flips the flag,
                // and later opens show the stored start time.
                if (!startTimeSelected) {
                    startTimeSelected = true;
                } else {
                    calendar.setTimeInMillis(startTime.getTimeInMillis());
                }
            } else {
                calendar.setTimeInMillis(startTime.getTimeInMillis());
            }
            tpdf.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        }
        tpdf.setOnTimeSetListener(this::onStartTimeSet);
        tpdf.show(getChildFragmentManager(), TimePickerDialogFragment.TAG);
    }

    public final void showEndTimePicker() {
        TimePickerDialogFragment tpdf = new TimePickerDialogFragment();
        if (endTime != null) {
            Calendar calendar = Calendar.getInstance();
            if (isEdit) {
                if (!endTimeSelected) {
                    endTimeSelected = true;
                } else {
                    calendar.setTimeInMillis(endTime.getTimeInMillis());
                }
            } else {
                calendar.setTimeInMillis(endTime.getTimeInMillis());
            }
            tpdf.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        }
        tpdf.setOnTimeSetListener(this::onEndTimeSet);
        tpdf.show(getChildFragmentManager(), TimePickerDialogFragment.TAG);
    }

    public final void showResultTimePicker() {
        TimePickerDialogFragment tpdf = new TimePickerDialogFragment();
        if (resultTime != null) {
            Calendar calendar = Calendar.getInstance();
            if (isEdit) {
                // Only a result time that came in through the arguments opens at the current clock
                // on the first edit pick; a result time created during this session opens at its
                // own value.
                if (hasResultTime && !resultTimeSelected) {
                    resultTimeSelected = true;
                } else {
                    calendar.setTimeInMillis(resultTime.getTimeInMillis());
                }
            } else {
                calendar.setTimeInMillis(resultTime.getTimeInMillis());
            }
            tpdf.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        }
        tpdf.setOnTimeSetListener(this::onResultTimeSet);
        tpdf.show(getChildFragmentManager(), TimePickerDialogFragment.TAG);
    }

    public final void updateStartTimeText() {
        binding.tvStartTime.setText(presenter.formatDateTimeLabel(startTime));
        // Marking the value as selected here means a value shown in setUp in edit mode is not
        // re-sent by submitTest and opens its picker at the stored time.
        if (!startTimeSelected)
            startTimeSelected = true;
    }

    public final void updateEndTimeText() {
        binding.tvEndTime.setText(presenter.formatDateTimeLabel(endTime));
        if (!endTimeSelected)
            endTimeSelected = true;
    }

    public final void updateResultDateText() {
        binding.tvResultTime.setText(presenter.formatDateTimeLabel(resultTime));
        if (!resultTimeSelected)
            resultTimeSelected = true;
    }

    public final void updateTestDateText() {
        binding.tvTestDate.setText(presenter.formatDate(testDate));
    }

    public final void updateTestTimeText() {
        binding.tvTestTime.setText(presenter.formatTime(testTime));
    }

    public final void setClickListeners() {
        binding.tvStartTime.setOnClickListener(view -> showStartDatePicker());
        binding.tvEndTime.setOnClickListener(view -> showEndDatePicker());
        // Switching the general SMS option off only warns; the choice itself is read from the
        // switch at submit time.
        binding.swSms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                showMessage(getString(R.string.sms_will_not_be_sent));
            }
        });
        // The whole result-time row is clickable, not just its text, and opens the date picker
        // that chains into the time picker.
        binding.layoutResultTime.setOnClickListener(view -> showResultDatePicker());
        binding.tvTestDate.setOnClickListener(view -> showTestDatePicker());
        binding.tvTestTime.setOnClickListener(view -> showTestTimePicker());
        binding.btnAssign.setOnClickListener(view -> onSubmitClicked());
    }

    private void onResultAtEndChecked(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            // Results at end need an end time; with none, the radio unchecks itself, and the
            // repeated callback with false does nothing.
            if (endTime == null) {
                binding.rbResultAtEnd.setChecked(false);
                showMessage(getString(R.string.select_valid_date));
            } else {
                binding.rbResultCustom.setChecked(false);
                // The end time is sent as the result date at once; onSubmitClicked sends it again
                // so a later change to the end time is picked up.
                listener.setResultDate(endTime);
            }
        }
    }

    private void onResultCustomChecked(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            binding.layoutCustomResult.setVisibility(View.VISIBLE);
            binding.rbResultAtEnd.setChecked(false);
        } else {
            binding.layoutCustomResult.setVisibility(View.GONE);
        }
    }

    public void onSubmitClicked() {
        // Same condition as showOptions in setupResultSection: only online CLP_CMS and TB_CMS
        // tests are checked as a start/end window.
        if (testModel.getTestType() == AppConstants.TestMode.Online.getValue()
                && (testModel.getOnlineTestType() == AppConstants.TestSource.CLP_CMS.getValue()
                || testModel.getOnlineTestType() == AppConstants.TestSource.TB_CMS.getValue())) {
            // An unchosen time is detected by its label still showing the placeholder text, not by
            // a null field.
            if (binding.tvStartTime.getText().equals(getString(R.string.select_start_date_time)) ||
                    binding.tvEndTime.getText().equals(getString(R.string.select_end_date_time))) {
                showToast(getString(R.string.select_start_end_date_time));
                return;
            }
            // Checks run in order: start in the future, end in the future, then end after start,
            // and the first failure stops submission with its own message.
            if (presenter.isBeforeNow(startTime)) {
                showMessage(getString(R.string.test_start_time_should_be_after_current_time));
                return;
            }
            if (presenter.isBeforeNow(endTime)) {
                showMessage(getString(R.string.test_time_should_be_after_current_time));
                return;
            }
            if (!presenter.isEndAfterStart(startTime, endTime)) {
                showMessage(getString(R.string.end_time_should_after_start_time));
                return;
            }
            // With unlimited checked while editing, attempts is set to -1, which means unlimited.
            // Otherwise it keeps the value it was created with.
            if (!binding.cbUnlimitedAttempts.isChecked()) {
                if (TextUtils.isEmpty(binding.etAttempts.getText().toString())) {
                    showToast(getString(R.string.select_attempts));
                    return;
                }
                // Example: editing a test stored with 3 attempts, an entry of 2 is refused and 5
                // is accepted; an entry of 0 fails isPositiveInteger whether editing or not.
                long enteredAttempts = Long.parseLong(binding.etAttempts.getText().toString());
                if (!isPositiveInteger(enteredAttempts)) {
                    showMessage(getString(R.string.minimum_attempts_alert));
                    return;
                }
                // Attempts can only be raised while editing
                if (isEdit && enteredAttempts < attempts) {
                    showMessage(getString(R.string.minimum_attempts_message));
                    return;
                }
                attempts = enteredAttempts;
            } else if (isEdit) {
                attempts = -1;
            }

            if (binding.swTestResult.isChecked()) {
                if (!binding.rbResultAtEnd.isChecked() && !binding.rbResultCustom.isChecked()) {
                    showMessage(getString(R.string.select_result_date));
                    return;
                }
                if (binding.rbResultAtEnd.isChecked()) {
                    // resultTime now refers to the same Calendar object as endTime, so later edits
                    // to either change both.
                    resultTime = endTime;
                    listener.setResultDate(resultTime);
                }
                if (binding.rbResultCustom.isChecked()) {
                    if (resultTime == null) {
                        showMessage(getString(R.string.select_result_date));
                        return;
                    }
                    // Refused when the presenter reports endTime after resultTime with resultTime
                    // passed as the start, the reverse of the window check above.
                    if (presenter.isEndAfterStart(resultTime, endTime)) {
                        showMessage(getString(R.string.result_date_after_end_date_msg));
                        return;
                    }
                }
            }
            submitTest();
        } else {
            // Date/time path, used by offline tests and by online tests of other sources; it calls
            // saveTest directly and never sends attempts or result SMS through the listener.
            if (binding.tvTestDate.getText().equals(getString(R.string.select_date))
                    || binding.tvTestTime.getText().equals(getString(R.string.select_time))) {
                showToast(getString(R.string.select_date_time));
            } else if (presenter.isTimeBeforeNow(testDate, testTime.get(Calendar.HOUR_OF_DAY), testTime.get(Calendar.MINUTE))
                    && testModel.getTestType() == AppConstants.TestMode.Online.getValue()) {
                showMessage(getString(R.string.online_test_time_should_after_current_time));
            } else {
                // The result time is copied from the model's end-time string, not from the endTime
                // Calendar.
                if (binding.swTestResult.isChecked() && binding.rbResultAtEnd.isChecked()) {
                    testModel.setResultTime(testModel.getEndTime());
                }
                testModel.setResultSMS(binding.swResultSms.isChecked() ? 1 : 0);
                listener.setSmsEnabled(binding.swSms.isChecked());
                listener.saveTest();
            }
        }
    }

    /**
     * In edit mode, start and end times are re-sent only while their flags are still false, and
     * the result check and date are always re-sent; a new test relies on the values already pushed
     * by the picker callbacks.
     */
    public final void submitTest() {
        if (isEdit) {
            if (!endTimeSelected)
                listener.setEndTime(endTime);

            if (!startTimeSelected)
                listener.setStartTime(startTime);

            if (testModel.getResultCheck() == AppConstants.TriState.YES.getValue()) {
                listener.setResultCheck(AppConstants.TriState.YES.getValue());
                Calendar resultCal = resultTime;
                listener.setResultDate(resultCal);
            } else {
                listener.setResultCheck(AppConstants.TriState.NO.getValue());
            }
        }

        listener.setAttempts(attempts);
        listener.setSmsEnabled(binding.swSms.isChecked());
        // The result SMS choice is written to the model as 1 or 0 and also sent to the listener as
        // a boolean before saving.
        int resultSms = binding.swResultSms.isChecked() ? 1 : 0;
        testModel.setResultSMS(resultSms);
        listener.setResultSms(binding.swResultSms.isChecked());
        listener.saveTest();
    }

    /**
     * Matches the decimal text of the number against one non-zero digit followed by any digits, so
     * 0 ("0") and any negative value ("-3") fail, while 1, 10 and 250 pass.
     */
    public static boolean isPositiveInteger(long num){
        Pattern pattern = Pattern.compile("[1-9][0-9]*", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(String.valueOf(num)).matches() ;
    }

    /**
     * Implemented by the host activity, which collects each value as it is chosen; saveTest is the
     * last call in both submit paths.
     */
    public interface TestTimingsListener {
        void setResultSms(boolean isChecked);

        void setResultDate(Calendar c);

        void setEndTime(Calendar c);

        void setResultCheck(int value);

        void setAttempts(long attempts);

        void setStartTime(Calendar c);

        void setSmsEnabled(boolean isChecked);

        void setTestTime(Calendar c);

        void setTestDate(Calendar c);

        void saveTest();
    }
}
