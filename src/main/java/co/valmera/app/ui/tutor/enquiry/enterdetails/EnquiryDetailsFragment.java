/*
 * Collects or edits the details of an enquiry in a form and hands a newly built Enquiry to the
 * host activity through OnEnquiryActionListener. onCreateView inflates the binding, reads the
 * arguments written by newInstance and injects the presenter. setUp then creates the two
 * calendars, reads the organization's country code, fills the three spinners, populates the fields
 * from the arguments or the passed enquiry, and wires the clicks. onClick routes taps to pickers,
 * dropdowns and child activities, and their results update the shared assignedLead, the calendars
 * and the text views. The Done button runs validateAndSave, which calls submitEnquiry only once
 * every required value is present.
 */
package co.valmera.app.ui.tutor.enquiry.enterdetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import co.valmera.app.R;
import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.contact.ContactModel;
import co.valmera.app.data.model.enquiry.Enquiry;
import co.valmera.app.data.model.enquiry.EnquiryFollowup;
import co.valmera.app.data.model.enquiry.EnquiryStatus;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.pickcontact.PickContactActivity;
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog;
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment;
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment;
import co.valmera.app.ui.tutor.enquiry.create.AssignLeadActivity;
import co.valmera.app.utils.DateUtils2;

import co.valmera.app.databinding.FragmentEnquiryDetailsBinding;


import co.valmera.app.ui.common.utils.dialogs.CommonInputDialogListener;
import co.valmera.app.ui.common.utils.dialogs.DatePickerListener;

import java.util.ArrayList;
import java.util.Calendar;

import javax.inject.Inject;


import co.valmera.app.ui.tutor.home.timetable.create.MvpPresenter;
import co.valmera.app.ui.tutor.home.timetable.create.UserProfile2;

import androidx.core.content.ContextCompat;

/**
 * Form fragment for one enquiry. The host activity must implement OnEnquiryActionListener;
 * onAttach checks this and throws if it does not.
 */
public class EnquiryDetailsFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = EnquiryDetailsFragment.class.getSimpleName();

    private static final String PARAM_ENQUIRY = "param_enquiry";
    private static final String PARAM_TO_SHOW_FOLLOWUP = "param_to_show_followup";

    /**
     * These argument keys are public and shared with callers. PARAM_NAME and PARAM_MOBILE only
     * prefill the form, and populateFields overrides them with the enquiry's own values when an
     * enquiry is passed.
     */
    public static final String PARAM_NAME = "PARAM_NAME";
    public static final String PARAM_MOBILE = "PARAM_MOBILE";
    public static final String PARAM_IS_EDITABLE = "PARAM_IS_EDITABLE";
    /**
     * Starts as true, but populateFields replaces it with the PARAM_IS_EDITABLE argument. When
     * false, the add-lead icon is hidden, so the assigned lead cannot be changed from this screen.
     */
    public boolean editable = true;

    /**
     * Filled by getActivityComponent().inject in injectAndReadArguments, so it is null until
     * onCreateView has run. setUp and the time-picker callback both read it.
     */
    @Inject
    public MvpPresenter<UserProfile2> presenter;

    /**
     * Read from the arguments. When true, the follow-up type and date rows become visible, and
     * validateAndSave requires both.
     */
    public boolean showFollowup;

    /**
     * Both calendars are created in setUp. followupCalendar takes a date and then a time from the
     * chained pickers and is formatted into the submitted follow-up time. enquiryCalendar holds
     * the enquiry date, starting at the current moment or at an existing enquiry's creation time.
     */
    public Calendar followupCalendar;
    public Calendar enquiryCalendar;
    /**
     * The enquiry passed in the arguments. Null means a new enquiry is being created, which keeps
     * the mobile field editable and shows the send-SMS option.
     */
    public Enquiry enquiry;

    /**
     * Set in onAttach and cleared in onDetach. submitEnquiry calls it without a null check, so
     * saving must happen while the fragment is attached.
     */
    public OnEnquiryActionListener listener;
    /**
     * Built by setupSpinners. populateFields uses it to preselect an existing status, which is why
     * setupSpinners must run first.
     */
    public EnquiryStatusAdapter statusAdapter;
    /**
     * The lead the enquiry is assigned to. It is seeded from the passed enquiry, replaced by the
     * assign-lead result, and must be present before saving.
     */
    public Selectable assignedLead;
    /**
     * Stays empty until setUp reads the organization's code. Every mobile-number trimming step
     * compares numbers against it.
     */
    public String countryIso = "";
    public FragmentEnquiryDetailsBinding binding;

    public EnquiryDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Packs all five inputs into the arguments bundle so the framework can recreate the fragment
     * with the same values. injectAndReadArguments and populateFields read them back.
     */
    public static EnquiryDetailsFragment newInstance(Enquiry enquiry, boolean toShowFollowup, String name, String mobile, boolean isEditable) {
        EnquiryDetailsFragment fragment = new EnquiryDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAM_ENQUIRY, enquiry);
        args.putBoolean(PARAM_TO_SHOW_FOLLOWUP, toShowFollowup);
        args.putString(PARAM_NAME, name);
        args.putString(PARAM_MOBILE, mobile);
        args.putBoolean(PARAM_IS_EDITABLE, isEditable);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the seven source choices in a fixed order. Index 0 is a placeholder, and the last
     * entry opens a free-text dialog in setupSpinners, so any new option must go between them.
     */
    public static ArrayList<String> getSourceOptions(Context context) {
        ArrayList<String> options = new ArrayList<>();
        options.add(context.getString(R.string.select_source));
        options.add(context.getString(R.string.justdial));
        options.add(context.getString(R.string.sulekha));
        options.add(context.getString(R.string.hoarding));
        options.add(context.getString(R.string.online_marketing));
        options.add(context.getString(R.string.reference));
        options.add(context.getString(R.string.others));
        return options;
    }

    /**
     * Callback for the enquiry date picker. It sets only the year, month and day, so the calendar
     * keeps its time of day, which submitEnquiry writes into createdAt.
     */
    private void setEnquiryDate(int year, int month, int dayOfMonth) {
        enquiryCalendar.set(Calendar.YEAR, year);
        enquiryCalendar.set(Calendar.MONTH, month);
        enquiryCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        updateEnquiryDateText();
    }

    /**
     * Shows the enquiry's stored source, or the placeholder string when it has none. It
     * dereferences enquiry, so it must only run when an enquiry was passed.
     */
    private void updateSourceText() {
        binding.tvSelectSource.setText(enquiry.getSource() == null ? getString(R.string.select_source) : enquiry.getSource());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding must exist before injectAndReadArguments runs and before setUp touches any
        // view.
        binding = FragmentEnquiryDetailsBinding.inflate(inflater, container, false);
        injectAndReadArguments(binding.getRoot());
        return binding.getRoot();
    }

    /**
     * The order here matters. The calendars must exist before populateFields reads
     * enquiryCalendar, countryIso must be set before the mobile trimming, and setupSpinners must
     * run before populateFields uses statusAdapter.
     */
    @Override
    public void setUp(View view) {
        followupCalendar = Calendar.getInstance();
        enquiryCalendar = Calendar.getInstance();
        // Adds a trailing icon to each tappable text view so it looks like a picker: calendars on
        // the date fields and a down arrow on the selectors.
        binding.tvEnquiryDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_calendar, 0);
        binding.tvSelectDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_calendar, 0);
        binding.tvSelectSource.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_gray, 0);
        binding.tvSelectFollowUp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_gray, 0);
        binding.tvSelectEnquiry.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_gray, 0);

        // Without organization details, countryIso stays empty.
        if(presenter.getOrganizationDetails()!=null)
            countryIso = presenter.getOrganizationDetails().getCountryISO();

        setupSpinners();
        populateFields();
        setClickListeners();
    }

    public final void populateFields() {
        // Read here rather than in injectAndReadArguments, so the field holds its default of true
        // until setUp reaches this point.
        editable = getArguments().getBoolean(PARAM_IS_EDITABLE);
        if (!editable)
            binding.ivAddLead.setVisibility(View.GONE);

        String name = getArguments().getString(PARAM_NAME);
        if (name != null) {
            binding.etName.setText(getArguments().getString(PARAM_NAME, ""));
            // The number is trimmed by length. For example, with countryIso "91", "919876543210"
            // has 12 characters and becomes "9876543210", and "+919876543210" has 13 and also
            // becomes "9876543210". Any other length is kept as it is. The fixed offsets 2 and 3
            // match a two-character code.
            String mobile = getArguments().getString(PARAM_MOBILE, "");
            // Strip the country code prefix from the number
            if (mobile.startsWith(countryIso) && mobile.length() == 12)
                mobile = mobile.substring(2, 12);
            else if (mobile.startsWith("+"+ countryIso) && mobile.length() == 13)
                mobile = mobile.substring(3, 13);
            binding.etMobile.setText(mobile);
        }

        // The status row is visible in both branches; only the follow-up type and date rows depend
        // on showFollowup.
        if (showFollowup) {
            binding.tvFollowUpTypeLabel.setVisibility(View.VISIBLE);
            binding.spinnerFollowUp.setVisibility(View.VISIBLE);
            binding.tvFollowUpDateLabel.setVisibility(View.VISIBLE);
            binding.tvSelectDate.setVisibility(View.VISIBLE);

            binding.tvEnquiryStatusLabel.setVisibility(View.VISIBLE);
            binding.spinnerEnquiryStatus.setVisibility(View.VISIBLE);
            binding.tvSelectEnquiry.setVisibility(View.VISIBLE);
            binding.tvSelectFollowUp.setVisibility(View.VISIBLE);
        } else {
            binding.tvFollowUpTypeLabel.setVisibility(View.GONE);
            binding.tvSelectFollowUp.setVisibility(View.GONE);
            binding.spinnerFollowUp.setVisibility(View.GONE);
            binding.tvFollowUpDateLabel.setVisibility(View.GONE);
            binding.tvSelectDate.setVisibility(View.GONE);

            binding.tvEnquiryStatusLabel.setVisibility(View.VISIBLE);
            binding.tvSelectEnquiry.setVisibility(View.VISIBLE);
            binding.spinnerEnquiryStatus.setVisibility(View.VISIBLE);

            // The stored status is preselected only in this branch. Its value is mapped to its
            // display name, and the adapter position of that name is selected.
            if (statusAdapter != null && enquiry != null && !TextUtils.isEmpty(enquiry.getStatus())) {
                binding.spinnerEnquiryStatus.setSelection(statusAdapter.getPosition(EnquiryStatus.valueOfStatusValue(enquiry.getStatus(), getContext()).getName()));
            }
        }

        // Values from the passed enquiry override the name and mobile that were set from the
        // arguments above.
        if (enquiry != null) {
            binding.etName.setText(enquiry.getName() == null ? "" : enquiry.getName());
            String mobile = enquiry.getMobile() == null ? "" : enquiry.getMobile();
            if (mobile.startsWith(countryIso) && mobile.length() == 12)
                mobile = mobile.substring(2, 12);
            else if (mobile.startsWith("+"+ countryIso) && mobile.length() == 13)
                mobile = mobile.substring(3, 13);
            binding.etMobile.setText(mobile);
            binding.etSubject.setText(enquiry.getSubject() == null ? "" : enquiry.getSubject());
            // Posted to the view's message queue rather than set directly, so the text is applied
            // after the current setup pass.
            binding.tvSelectSource.post(this::updateSourceText);
            binding.etNotes.setText(enquiry.getNotes() != null ? enquiry.getNotes() : "");
            // An existing enquiry's mobile is locked and greyed out, and the SMS option is offered
            // only for new enquiries.
            binding.etMobile.setEnabled(false);

            if (!TextUtils.isEmpty(enquiry.getAssignedLeadName())) {
                binding.tvAssignedLead.setText(getString(R.string.to) + enquiry.getAssignedLeadName());
            }

            binding.etMobile.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSecondaryText));
            binding.tvSendSmsLabel.setVisibility(View.GONE);
            binding.cbSendSms.setVisibility(View.GONE);

            // Parsed with the same ISO pattern that submitEnquiry writes, so an existing enquiry
            // keeps its creation date and time when saved again.
            enquiryCalendar.setTime(DateUtils2.parseDate(enquiry.getCreatedAt(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            updateEnquiryDateText();
        } else {
            binding.tvSendSmsLabel.setVisibility(View.VISIBLE);
            binding.cbSendSms.setVisibility(View.VISIBLE);
            // For a new enquiry, enquiryCalendar still holds the moment setUp created it, so
            // today's date is shown.
            updateEnquiryDateText();
        }
    }

    public final void updateEnquiryDateText() {
        // Only the date part is displayed, in DateUtils2.DATE_FORMAT; the time of day stays in the
        // calendar.
        binding.tvEnquiryDate.setText(DateUtils2.formatDate(enquiryCalendar.getTime(), DateUtils2.DATE_FORMAT));
    }

    /**
     * Passes the current selection to the lead picker. Request code 123 is matched in
     * onActivityResult.
     */
    public void openAssignLead() {
        Intent intent = new Intent(getActivity(), AssignLeadActivity.class);
        intent.putExtra("param_selected_item", assignedLead);
        intent.putExtra("PARAM_TYPE", 1);
        startActivityForResult(intent, 123);
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: lead, name, then
     * mobile. When follow-ups are shown, it also requires a follow-up type other than placeholder
     * position 0 and a non-empty follow-up date text.
     */
    public void validateAndSave() {
        if (assignedLead != null) {
            if (!TextUtils.isEmpty(binding.etName.getText())) {
                if (!TextUtils.isEmpty(binding.etMobile.getText())) {
                    if (showFollowup) {
                        if (binding.spinnerFollowUp.getSelectedItemPosition() != 0) {
                            if (!TextUtils.isEmpty(binding.tvSelectDate.getText())) {
                                submitEnquiry();
                            } else {
                                showToast(getString(R.string.select_followup_date));
                            }
                        } else {
                            showToast(getString(R.string.select_followup_type));
                        }
                    } else {
                        submitEnquiry();
                    }
                } else {
                    showToast(getString(R.string.enter_mobile_hint));
                }
            } else {
                showToast(getString(R.string.enter_name_msg));
            }
        } else {
            showToast(getString(R.string.select_person_to_assign_lead));
        }
    }

    /**
     * Request code 671 is matched in onActivityResult, which fills the mobile field from the first
     * picked contact.
     */
    public void openContactPicker() {
        startActivityForResult(new Intent(getActivity(), PickContactActivity.class), 671);
    }

    /**
     * The minimum date is now, so earlier days cannot be picked. Choosing a date immediately
     * chains into showTimePicker, so the follow-up text appears only after both a date and a time
     * are accepted.
     */
    public void showFollowupDatePicker() {
        clearFocus();
        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        datePickerDialogFragment.setDate(followupCalendar.get(Calendar.YEAR), followupCalendar.get(Calendar.MONTH), followupCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialogFragment.setMinDate(Calendar.getInstance().getTimeInMillis());
        datePickerDialogFragment.setOnDateSetListener(new DatePickerListener() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                followupCalendar.set(Calendar.YEAR, year);
                followupCalendar.set(Calendar.MONTH, monthOfYear);
                followupCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                showTimePicker();
            }
        });

        datePickerDialogFragment.show(getChildFragmentManager(), DatePickerDialogFragment.TAG);
    }

    /**
     * The allowed range runs from the epoch up to now, so the enquiry date cannot lie in the
     * future.
     */
    public void showEnquiryDatePicker() {
        clearFocus();

        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        datePickerDialogFragment.setDate(enquiryCalendar.get(Calendar.YEAR), enquiryCalendar.get(Calendar.MONTH), enquiryCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialogFragment.setMinDate(0);
        datePickerDialogFragment.setMaxDate(System.currentTimeMillis());
        datePickerDialogFragment.setOnDateSetListener(this::setEnquiryDate);

        datePickerDialogFragment.show(getChildFragmentManager(), DatePickerDialogFragment.TAG);
    }

    /**
     * The text views act as triggers. performClick opens the spinner's own dropdown after focus is
     * dropped and the keyboard is hidden.
     */
    public void openStatusSpinner() {
        clearFocus();
        binding.spinnerEnquiryStatus.performClick();
    }

    public void openFollowupSpinner() {
        clearFocus();
        binding.spinnerFollowUp.performClick();
    }

    public void openSourceSpinner() {
        clearFocus();
        binding.spinnerSource.performClick();
    }

    @Override
    public void onClick(View view) {
        // Ids not listed do nothing. Each case only fires if its view is registered in
        // setClickListeners.
        switch (view.getId()) {
            case R.id.iv_add_lead:
                openAssignLead();
                break;
            case R.id.iv_pick_contact:
                openContactPicker();
                break;
            case R.id.tv_select_date:
                showFollowupDatePicker();
                break;
            case R.id.tv_enquiry_date:
                showEnquiryDatePicker();
                break;
            case R.id.b_done:
                validateAndSave();
                break;
            case R.id.tv_select_enquiry:
                openStatusSpinner();
                break;
            case R.id.tv_select_follow_up:
                openFollowupSpinner();
                break;
            case R.id.tv_select_source:
                openSourceSpinner();
                break;
        }
    }

    /**
     * Called before each picker, dropdown and spinner selection. It drops focus from every text
     * input and hides the keyboard.
     */
    public final void clearFocus() {
        binding.etNotes.clearFocus();
        binding.etSubject.clearFocus();
        binding.etMobile.clearFocus();
        binding.etName.clearFocus();
        hideKeyboard();
    }

    public final void setClickListeners() {
        binding.ivPickContact.setOnClickListener(this);
        binding.tvSelectSource.setOnClickListener(this);
        binding.tvSelectFollowUp.setOnClickListener(this);
        binding.tvSelectEnquiry.setOnClickListener(this);
        binding.ivAddLead.setOnClickListener(this);
        binding.tvEnquiryDate.setOnClickListener(this);
        binding.tvSelectDate.setOnClickListener(this);
        binding.bDone.setOnClickListener(this);
    }

    /**
     * Runs from onCreateView, before setUp. A lead is built only when the enquiry has both a lead
     * id and a lead name. The string id goes through Integer.parseInt, so a non-numeric id throws
     * NumberFormatException here.
     */
    public final void injectAndReadArguments(View view) {
        showFollowup = getArguments().getBoolean(PARAM_TO_SHOW_FOLLOWUP);
        enquiry = getArguments().getParcelable(PARAM_ENQUIRY);
        if (enquiry != null && enquiry.getAssignedLead() != null && enquiry.getAssignedLeadName() != null) {
            NameId nameId = new NameId();
            nameId.setId(Integer.parseInt(enquiry.getAssignedLead()));
            nameId.setName(enquiry.getAssignedLeadName());
            assignedLead = nameId;
        }
        // Injection happens after the arguments are read and before setUp, which needs the
        // presenter.
        getActivityComponent().inject(this);
    }

    public final void setupSpinners() {
        final ArrayList sources = getSourceOptions(getContext());
        ArrayAdapter sourceArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, sources);
        binding.spinnerSource.setAdapter(sourceArrayAdapter);
        binding.spinnerSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                clearFocus();
                // The last option lets the user type a custom source
                if (i == 0)
                    binding.tvSelectSource.setText("");
                else if (i == sources.size() - 1)
                    showCustomSourceDialog();
                else
                    binding.tvSelectSource.setText((String) sources.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A placeholder is inserted at position 0, so position 0 means no type was chosen. The
        // listener leaves the text unchanged for it, and validateAndSave rejects it.
        final ArrayList<EnquiryFollowup> enquiryFollowups = EnquiryFollowup.getEnquiryFollowups(getContext());
        enquiryFollowups.add(0, new EnquiryFollowup(getString(R.string.select), getString(R.string.fragment_enquiry_details_tv_select_follow_up_text), R.drawable.ic_chevron_down));
        EnquiryFollowupAdapter enquiryFollowupAdapter = new EnquiryFollowupAdapter(getActivity(), enquiryFollowups);
        binding.spinnerFollowUp.setAdapter(enquiryFollowupAdapter);
        binding.spinnerFollowUp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i != 0)
                    binding.tvSelectFollowUp.setText(enquiryFollowups.get(i).getItemName());
                clearFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // This list has no placeholder, so every position, including the first, writes its name
        // into tvSelectEnquiry.
        final ArrayList<EnquiryStatus> enquiryStatuses = EnquiryStatus.getEnquiryStatuses(getContext());
        statusAdapter = new EnquiryStatusAdapter(getActivity(), enquiryStatuses);
        binding.spinnerEnquiryStatus.setAdapter(statusAdapter);
        binding.spinnerEnquiryStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                binding.tvSelectEnquiry.setText(enquiryStatuses.get(i).getItemName());
                clearFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Handles the free-text source for the last option. An empty entry shows an error and leaves
     * the dialog open; a non-empty entry hides the keyboard, becomes the source text and closes
     * the dialog.
     */
    public final void showCustomSourceDialog() {
        final CommonInputDialog dialog = CommonInputDialog.newInstance(getString(R.string.enter_source), getString(R.string.cancel), getString(R.string.done), getString(R.string.enter_your_message), false, null);
        dialog.setListener(new CommonInputDialogListener() {
            @Override
            public void onCancel(String s) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(String s) {
                if (TextUtils.isEmpty(s))
                    showError(getString(R.string.empty_source_entered));
                else {
                    hideKeyboard();
                    binding.tvSelectSource.setText(s);
                    dialog.dismiss();
                }
            }
        });

        dialog.show(getChildFragmentManager(), CommonInputDialog.TAG);
    }

    /**
     * Starts at the calendar's current hour and minute in 12-hour mode. The presenter checks the
     * chosen time against the already chosen date. If the check fails, an error is shown and the
     * picker opens again, repeating until a time passes.
     */
    public final void showTimePicker() {
        TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
        timePickerDialogFragment.setTime(followupCalendar.get(Calendar.HOUR_OF_DAY), followupCalendar.get(Calendar.MINUTE), false);
        timePickerDialogFragment.setOnTimeSetListener(new TimePickerDialogFragment.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute) {
                // On an invalid time, show the message and ask for the time again
                if (EnquiryDetailsFragment.this.presenter.isBeforeCurrentTime(followupCalendar, hour, minute)) {
                    showError(getString(R.string.enquiry_time_validation_msg));
                    showTimePicker();
                } else {
                    // The calendar changes only after the time passes the check, so a rejected
                    // time never reaches the submitted follow-up time.
                    followupCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    followupCalendar.set(Calendar.MINUTE, minute);
                    binding.tvSelectDate.setText(DateUtils2.formatDateTime(followupCalendar.getTime().getTime()));
                }
            }
        });
        timePickerDialogFragment.show(getChildFragmentManager(), TimePickerDialogFragment.TAG);
    }

    /**
     * Builds a fresh Enquiry from the form rather than changing the passed one; the local variable
     * shadows the field. assignedLead is non-null here because validateAndSave checked it first.
     */
    public final void submitEnquiry() {
        Enquiry enquiry = new Enquiry();

        // Set Basic Info
        enquiry.setName(String.valueOf(binding.etName.getText()));
        enquiry.setMobile(String.valueOf(binding.etMobile.getText()));
        enquiry.setSubject(String.valueOf(binding.etSubject.getText()));
        enquiry.setAssignedLead(assignedLead.getItemId());
        enquiry.setAssignedLeadName(assignedLead.getItemName());

        String createdAt = DateUtils2.formatDate(enquiryCalendar.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (createdAt != null) {
            enquiry.setCreatedAt(createdAt);
        }

        // An empty source text leaves the source unset, as happens after the placeholder is
        // chosen.
        if (!TextUtils.isEmpty(binding.tvSelectSource.getText())) {
            enquiry.setSource(String.valueOf(binding.tvSelectSource.getText()));
        }

        // The type is looked up from the selected item's string form. If the lookup finds nothing,
        // the type is left unset.
        EnquiryFollowup followup = EnquiryFollowup.valueOfFollowupName(String.valueOf(binding.spinnerFollowUp.getSelectedItem()), getContext());
        if (followup != null) {
            enquiry.setRecentFollowUpType(followup.getValue());
        }

        // Formatted from followupCalendar whether or not follow-ups are shown. If no picker ran,
        // it still holds the moment setUp created it.
        String followupTime = DateUtils2.formatDate(followupCalendar.getTime().getTime(), "yyyy-MM-dd HH:mm:ss");
        if (followupTime != null) {
            enquiry.setRecentFollowUpTime(followupTime);
        }

        // The status is resolved the same way from the selected item and is left unset when the
        // lookup returns null.
        EnquiryStatus status = EnquiryStatus.valueOfStatusName(String.valueOf(binding.spinnerEnquiryStatus.getSelectedItem()), getContext());
        if (status != null) {
            enquiry.setStatus(status.getValue());
        }

        if (!TextUtils.isEmpty(binding.etNotes.getText())) {
            enquiry.setNotes(String.valueOf(binding.etNotes.getText()));
        }

        // The checkbox state is sent as 1 or 0. For existing enquiries the checkbox is hidden, so
        // it stays at whatever state it already has.
        enquiry.setSendSms(binding.cbSendSms.isChecked() ? 1 : 0);
        listener.saveEnquiry(enquiry);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first selected contact is used, and only when the list is non-empty. Its number
        // goes through the same country-code trimming as populateFields.
        if (requestCode == 671 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("param_selected_contacts") && data.getParcelableArrayListExtra("param_selected_contacts").size() > 0) {
                String mobile = ((ContactModel)(data.getParcelableArrayListExtra("param_selected_contacts").get(0))).getMobile();
                if (mobile.startsWith(countryIso) && mobile.length() == 12)
                    mobile = mobile.substring(2, 12);
                else if (mobile.startsWith("+"+ countryIso)&& mobile.length() == 13)
                    mobile = mobile.substring(3, 13);
                binding.etMobile.setText(mobile);
            }
        } else if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            // A returned lead replaces the current one and its name is shown. If none came back
            // and none was held before, the user is reminded; otherwise the previous lead stays.
            if (data.hasExtra("param_selected_item") && data.getParcelableExtra("param_selected_item") != null) {
                assignedLead = data.getParcelableExtra("param_selected_item");
                binding.tvAssignedLead.setText(getString(R.string.to) + assignedLead.getItemName());
            } else if (assignedLead == null) {
                showToast(getString(R.string.select_person_to_assign_lead));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnEnquiryActionListener) {
            listener = (OnEnquiryActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the detached activity.
        listener = null;
    }

    /**
     * Receives the enquiry built by submitEnquiry. How it is saved is up to the host activity.
     */
    public interface OnEnquiryActionListener {
        void saveEnquiry(Enquiry entity);
    }
}
