/*
 * Shows one notice from the launching intent, with its description, a time-and-tutor subtitle and
 * its attachments, and lets a tutor edit or delete it from the options menu. onCreate reads either
 * batch extras or online-course extras and closes the screen if neither is present. It then
 * injects and attaches the presenter before building the views, because the toolbar, subtitle and
 * dialogs all read from the presenter. Online-course edits go through an inline input dialog,
 * while batch edits are handed to CreateMessageActivity. The presenter reports back through
 * onNoticeDeleted or onNoticeEdited, and each finishes with a result carrying the notice item.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.valmera.app.R;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.notices.history.NoticeHistoryItem;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog;
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog;
import co.valmera.app.ui.tutor.composemessage.AttachmentAdapter;
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity;
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment;
import co.valmera.app.utils.AppConstants;

import co.valmera.app.databinding.ActivityAnnouncementPreviewBinding;

import co.valmera.app.ui.common.utils.dialogs.CommonInputDialogListener;
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener;

import javax.inject.Inject;

import co.valmera.app.ui.tutor.batchdetails.announcements.AnnouncementView;
import co.valmera.app.ui.tutor.batchdetails.announcements.AnnouncementPresenter;

public class AnnouncementPreviewActivity extends BaseActivity implements AnnouncementView {

    /**
     * Stays null until attachPresenter runs, so anything that reads it must run after onCreate
     * reaches that call.
     */
    @Inject
    public AnnouncementPresenter<AnnouncementView> presenter;
    public ActivityAnnouncementPreviewBinding binding;
    public AttachmentAdapter attachmentAdapter;
    public CommonMessageDialog deleteDialog;
    public CommonInputDialog editDialog;
    public String batchName;
    public String batchCode;
    public int batchId;
    /**
     * -1 means no course id. onCreateOptionsMenu also treats -1 as the batch path and then shows
     * edit and delete to any tutor.
     */
    public int courseId = -1;
    /**
     * Stays -1 on the online-course path or when the extra is missing. hasEditPermission then
     * allows access, and checkPremiumAccess skips its check.
     */
    public int batchOwnerId;
    public int ownerProStatus;
    /**
     * Starts as YES, so batch notices count as editable. Only the online-course path replaces it
     * with the notice's own flag.
     */
    public int isEditable = AppConstants.TriState.YES.getValue();
    public boolean isOnlineCourse = false;
    public NoticeHistoryItem noticeItem;
    public BatchCoownerSettings coownerSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAnnouncementPreviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The notice item is required, so the screen closes before any presenter or view setup
        // when it is absent.
        if (getIntent() == null || getIntent().getParcelableExtra("param_notice_item") == null) {
            finish();
            return;
        }
        noticeItem = getIntent().getParcelableExtra("param_notice_item");

        // A batch code selects the batch path, and failing that the online-course flag must be
        // set. Each path fills only its own fields, so the other path's fields keep their
        // defaults.
        if (getIntent().getStringExtra("PARAM_BATCH_CODE") != null) {
            batchName = getIntent().getStringExtra("PARAM_BATCH_NAME");
            batchCode = getIntent().getStringExtra("PARAM_BATCH_CODE");
            batchId = getIntent().getIntExtra("PARAM_BATCH_ID", -1);
            batchOwnerId = getIntent().getIntExtra("PARAM_BATCH_OWNER_ID", -1);
            ownerProStatus = getIntent().getIntExtra("PARAM_BATCH_OWNER_PRO_STATUS", -1);
            // May be null, and hasEditPermission then allows editing.
            coownerSettings = getIntent().getParcelableExtra("param_coowner_settings");
        } else if (getIntent().getBooleanExtra("PARAM_IS_ONLINE_COURSE", false)) {
            courseId = getIntent().getIntExtra("PARAM_COURSE_ID", -1);
            isOnlineCourse = getIntent().getBooleanExtra("PARAM_IS_ONLINE_COURSE", false);
            isEditable = noticeItem.getIsEditable();
        } else {
            finish();
            return;
        }

        // Must come before setupViews, which uses the presenter for the toolbar title, the
        // subtitle and the dialogs.
        attachPresenter();

        setupViews();
    }

    /**
     * True at the first condition that holds: no owner id, no co-owner settings, the user owns the
     * batch, or co-owners have announcement permission. Example: owner 12 with settings present, a
     * user who is not the owner, and permission NO gives false.
     */
    public final boolean hasEditPermission() {
        return batchOwnerId == -1 ||
                coownerSettings == null ||
                presenter.isBatchOwner(batchOwnerId) ||
                coownerSettings.getAnnouncementPermission() == AppConstants.TriState.YES.getValue();
    }

    // this method returns true if tutor is premium or don't have private batch access
    public final boolean checkPremiumAccess() {
        // The check applies only to a tutor on a batch with a known owner whose pro status is NO.
        // The owner sees the upgrade sheet and anyone else sees a snackbar, and both cases return
        // false so the action is blocked.
        if (presenter.isTutor() && batchOwnerId != -1 && !isOnlineCourse && (ownerProStatus == AppConstants.TriState.NO.getValue())) {
            boolean isBatchOwnerPremium = presenter.isBatchOwner(batchOwnerId);
            if (isBatchOwnerPremium) {
                new UpgradeProTutorFragment().show(getSupportFragmentManager(), UpgradeProTutorFragment.TAG);
            } else {
                showSnackbar(R.string.premium_expired_purchase_again, false);
            }
            return false;
        }
        return true;
    }

    @Override
    public String getScreenName() {
        // Online courses are named by course id, so course 42 gives "Online Course 42". Batches
        // use their code.
        return isOnlineCourse ? ("Online Course " + courseId) : batchCode;
    }

    public final void finishWithResult(boolean isDeleted) {
        Intent intent = new Intent();
        intent.putExtra("param_notice_item", noticeItem);

        // The caller tells delete (767) from edit (768) by result code; the notice item is
        // returned in both cases.
        int resultCode = isDeleted ? 767 : 768;
        setResult(resultCode, intent);

        finish();
    }

    @Override
    public void onNoticeDeleted() {
        // Build type 6 switches the wording from announcement to notice. The same test picks
        // titles in onNoticeEdited, setupToolbar and both dialogs.
        if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6) {
            showToast(getString(R.string.notice_deleted));
        } else
            showToast(getString(R.string.announcement_deleted));
        finishWithResult(true);
    }

    @Override
    public void onNoticeEdited(String description) {
        if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6) {
            showToast(getString(R.string.notice_edited));
        } else
            showToast(getString(R.string.announcement_edited));
        // Puts the new text into the local item so the item handed back to the caller carries the
        // edit.
        noticeItem.setDescription(description);
        finishWithResult(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu appears only to tutors on an editable notice who either created it or are on
        // the batch path. On the batch path any tutor sees it, and premium and permission checks
        // run only when an option is chosen.
        if (presenter.isTutor() && isEditable == AppConstants.TriState.YES.getValue() && (presenter.getCurrentUserModel().getId() == noticeItem.getCreatedByUser() || courseId == -1))
            menuInflater.inflate(R.menu.menu_edit_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.option_edit) {
            // Online-course edits open the inline dialog at once, without the premium or
            // permission checks.
            if (isOnlineCourse)
                editDialog.show(getSupportFragmentManager(), CommonInputDialog.TAG);
            else if (checkPremiumAccess()) {
                if (hasEditPermission()) {
                    if (noticeItem != null) {
                        Intent intent = new Intent(this, CreateMessageActivity.class);
                        intent.putExtra("PARAM_BATCH_CODE", batchCode);
                        intent.putExtra("PARAM_BATCH_ID", batchId);
                        intent.putExtra("param_message_type", "type_announcement_edit");
                        intent.putExtra("PARAM_NOTICE", noticeItem);
                        intent.putExtra("PARAM_BATCH_NAME", batchName);
                        // Opens the shared compose screen in announcement-edit mode with request
                        // code 555, and this screen then closes.
                        startActivityForResult(intent, 555);
                        finish();
                    }
                } else {
                    showError(R.string.faculty_access_error);
                }
            }
        } else if (item.getItemId() == R.id.option_delete) {
            // On the online-course path batchOwnerId is -1, so both checks pass and the confirm
            // dialog opens directly.
            if (checkPremiumAccess()) {
                if (hasEditPermission())
                    deleteDialog.show(getSupportFragmentManager(), CommonMessageDialog.TAG);
                else
                    showError(R.string.faculty_access_error);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6) {
            getSupportActionBar().setTitle(R.string.notice_details);
        } else
            getSupportActionBar().setTitle(R.string.announcement_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupViews() {
        setupToolbar();

        // Turns off nested scrolling for the content and the attachment list, so neither view
        // takes nested scroll events for itself.
        ViewCompat.setNestedScrollingEnabled(binding.noticeLayout.scrollContent, false);
        ViewCompat.setNestedScrollingEnabled(binding.rvAttachments, false);

        populateDetails();

        // The attachment list is built only when attachments exist, and otherwise the placeholder
        // is shown.
        if (noticeItem.getAttachments().size() > 0) {
            setupAttachments();
            binding.noAttachmentsView.setVisibility(View.GONE);
        } else
            binding.noAttachmentsView.setVisibility(View.VISIBLE);

        // Both dialogs are built here but shown only from the menu. They must exist before a menu
        // item can be chosen.
        showDeleteDialog();
        showEditDialog();
        // Runs once when the screen opens, so a restricted batch shows its upgrade prompt or
        // snackbar right away. The return value is ignored here.
        checkPremiumAccess();
    }

    public final void showEditDialog() {
        String title;
        if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6) {
            title = getString(R.string.edit_notice);
        } else
            title = getString(R.string.edit_announcement);
        editDialog = CommonInputDialog.newInstance(title, getString(R.string.cancel), getString(R.string.done),
                getString(R.string.enter_your_message), true, noticeItem.getDescription());
        editDialog.setListener(new CommonInputDialogListener() {
            @Override
            public void onCancel(String str) {
                // Restores the stored text so a cancelled edit does not show up the next time the
                // dialog opens.
                editDialog.setInputText(noticeItem.getDescription());
                editDialog.dismiss();
            }

            @Override
            public void onConfirm(String desc) {
                // Empty input only shows a toast. The dialog closes either way, and no request is
                // sent.
                if (TextUtils.isEmpty(desc))
                    showToast(getString(R.string.empty_announcement_desc));
                else {
                    showLoading();
                    // Sends the existing attachments unchanged, so only the description changes.
                    // The result comes back through onNoticeEdited.
                    presenter.editNotice(courseId, noticeItem.getId(), desc, noticeItem.getAttachments());
                }
                editDialog.dismiss();
            }

        });
    }

    public final void showDeleteDialog() {
        String title;
        if (isOnlineCourse && presenter.getOrganizationDetails() != null && presenter.getOrganizationDetails().getBuildType() == 6) {
            title = getString(R.string.delete_notice);
        } else
            title = getString(R.string.delete_announcement);
        deleteDialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.delete),
                title, getString(R.string.are_you_sure_delete_notice));
        deleteDialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                showLoading();
                // The loading indicator stays up until the presenter calls onNoticeDeleted.
                presenter.deleteNotice(noticeItem.getId());
            }

            @Override
            public void onCancel() {
                deleteDialog.dismiss();
            }
        });
    }

    public final void setupAttachments() {
        binding.rvAttachments.setHasFixedSize(true);
        binding.rvAttachments.setLayoutManager(new LinearLayoutManager(this));
        attachmentAdapter = new AttachmentAdapter(this, noticeItem.getAttachments(), presenter, false, false);
        binding.rvAttachments.setAdapter(attachmentAdapter);
    }

    public final void populateDetails() {
        binding.noticeLayout.tvDescription.setText(noticeItem.getDescription());
        binding.noticeLayout.tvSubtitle.setText(presenter.formatTimeAndTutor(noticeItem.getTime(), noticeItem.getTutorName()));

        if (noticeItem.getAttachments().size() > 0)
            binding.noticeLayout.ivAttachment.setVisibility(View.VISIBLE);
        else
            binding.noticeLayout.ivAttachment.setVisibility(View.GONE);

        (binding.noticeLayout).optionsLayout.optionsContainer.setVisibility(View.GONE);
    }

    public final void attachPresenter() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        // The presenter is still null when onCreate finished early, before attachPresenter ran.
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }
}
