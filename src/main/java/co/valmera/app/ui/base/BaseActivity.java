package co.valmera.app.ui.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.valmera.app.R;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.config.ConfigProvider;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.di.component.ActivityComponent;
import co.valmera.app.di.module.ActivityModule;
import co.valmera.app.ui.base.BaseViewModel.Companion.ViewAction;
import co.valmera.app.utils.AppConstants;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

/**
 * The base of every screen: DI, loading and message helpers, and the MvpView side of BasePresenter. While in front,
 * it shows the ViewActions that view models send on the application's action bus.
 */
public abstract class BaseActivity extends AppCompatActivity implements MvpView {

    @Inject
    public ViewModelProvider.Factory viewModelFactory;

    private ActivityComponent activityComponent;
    private ProgressDialog progressDialog;
    private Disposable actionSubscription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityComponent().inject(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        actionSubscription = getBaseApplication().getActionBus().toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onViewAction);
    }

    @Override
    protected void onPause() {
        if (actionSubscription != null) actionSubscription.dispose();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }

    public ActivityComponent getActivityComponent() {
        if (activityComponent == null) {
            activityComponent = getBaseApplication().getAppComponent().activityComponent(new ActivityModule(this));
        }
        return activityComponent;
    }

    public ValmeraApplication getBaseApplication() {
        return (ValmeraApplication) getApplication();
    }

    public Context getActivityContext() {
        return this;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    @Override
    public void showLoading() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    @Override
    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToast(@StringRes int resId) {
        showToast(getString(resId));
    }

    public void showMessage(String message) {
        showToast(message);
    }

    public void showMessage(@StringRes int resId) {
        showToast(resId);
    }

    /** A message shown for longer when it needs reading (the sign-up form's locked-name hint). */
    public void showMessage(String message, boolean longDuration) {
        Toast.makeText(this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && manager != null) manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showError(@StringRes int resId) {
        showError(getString(resId));
    }

    /** Ends a form's save: hides the loading, shows the message, tells its list through the local broadcast action and closes with RESULT_OK. */
    public void finishSaved(@StringRes int resId, String action) {
        hideLoading();
        showToast(resId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError(@Nullable String message) {
        showError(message != null ? message : getString(R.string.some_error));
    }

    @Override
    public void showApiError(@Nullable String message) {
        onError(message);
    }

    @Override
    public void showRetryDialog(@Nullable Bundle bundle, @Nullable String tag, @Nullable String mode) {
        showErrorState(bundle, tag, mode);
    }

    /** Tells the user why a call failed; screens with a retry layout show it there instead. */
    public void showErrorState(@Nullable Bundle bundle, @Nullable String tag, @Nullable String mode) {
        int title;
        int message;
        if (!isNetworkConnected()) {
            title = R.string.connection_problem;
            message = R.string.looks_like_your_internet_connection_is_down;
        } else if (AppConstants.AppUpdateState.UPDATE_MODE.getValue().equals(mode)) {
            title = R.string.update_mode_on;
            message = R.string.we_are_currently_working_to_make_your_app_bigger_and_better;
        } else if (AppConstants.AppUpdateState.INTERRUPTION.getValue().equals(mode)) {
            title = R.string.pardon_the_interruption;
            message = R.string.your_app_is_under_repair_rest_assured_our_team_is_working;
        } else {
            title = R.string.something_went_wrong_exclamation;
            message = R.string.sorry_this_page_cannot_be_loaded_properly;
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void onTaxRateUpdated() {
    }

    @Override
    public void onFeeSettingsFetched(FeeSettingsModel feeSettings) {
    }

    @Override
    public void onFeeSettingsFailed() {
    }

    @Override
    public void onLeadCreated(CreateLeadResponse response) {
    }

    @Override
    public void onOrgDetailsFetched() {
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    /** The launcher routes a logged-out user to the login screen. */
    @Override
    public void openLoginScreen() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        finish();
    }

    /** The signed-in session's process-wide state goes with the logout. */
    @Override
    public void onLogout() {
        ((ValmeraApplication) getApplication()).getAppSession().reset();
    }

    /** The organisation deletes offline data on logout: the downloaded files go too. */
    @Override
    public void deleteOfflineDownloads() {
        ((ValmeraApplication) getApplication()).getOfflineManager().deleteAllDownloads();
    }

    @Override
    public int getOrgId() {
        return Integer.parseInt(ConfigProvider.INSTANCE.getOrgId());
    }

    private void onViewAction(Object action) {
        if (action instanceof ViewAction.ShowError) {
            onError(((ViewAction.ShowError) action).getMessage());
        } else if (action instanceof ViewAction.ShowRetry) {
            ViewAction.ShowRetry retry = (ViewAction.ShowRetry) action;
            showErrorState(retry.getBundle(), retry.getTag(), retry.getErrorCode());
        } else if (action instanceof ViewAction.ShowCodedMessage) {
            onError(((ViewAction.ShowCodedMessage) action).getMessage());
        } else if (action instanceof ViewAction.ShowConflict) {
            onError(((ViewAction.ShowConflict) action).getConflictMessage());
        } else if (action instanceof ViewAction.ShowTitleMessage) {
            onError(((ViewAction.ShowTitleMessage) action).getTitle());
        } else if (action instanceof ViewAction.ShowLogoutNotice) {
            showToast(R.string.you_have_been_logged_out);
        } else if (action instanceof ViewAction.ClearSession) {
            onLogout();
        } else if (action instanceof ViewAction.NavigateToWelcome) {
            openLoginScreen();
        } else if (action instanceof ViewAction.ShowLoading) {
            if (((ViewAction.ShowLoading) action).getLoading()) showLoading();
            else hideLoading();
        } else if (action instanceof ViewAction.FeeSettingsLoaded) {
            onFeeSettingsFetched(((ViewAction.FeeSettingsLoaded) action).getFeeSettings());
        } else if (action instanceof ViewAction.ShowTaxError) {
            onFeeSettingsFailed();
        } else if (action instanceof ViewAction.LeadCreated) {
            CreateLeadResponse response = ((ViewAction.LeadCreated) action).getLeadResponse();
            if (response != null) onLeadCreated(response);
        } else if (action instanceof ViewAction.OrgDetailsLoaded) {
            onOrgDetailsFetched();
        } else if (action instanceof ViewAction.BlockedPackagesLoaded) {
            saveBlockedPackages(((ViewAction.BlockedPackagesLoaded) action).getBlockedPackages());
        }
    }

    /** An input or request error the user has to act on. */
    public void showErrorMessage(String message) {
        showError(message);
    }

    public void showErrorMessage(@StringRes int resId) {
        showErrorMessage(getString(resId));
    }

    public boolean hasPermission(String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, permission)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permissions; the answer comes to onPermissionResult with the same request code. */
    public void askPermissions(int requestCode, rebus.permissionutils.PermissionEnum... permissions) {
        String[] names = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) names[i] = permissions[i].toString();
        androidx.core.app.ActivityCompat.requestPermissions(this, names, requestCode);
    }

    /** Tells onPermissionResult(code, granted) and, for a use case asked with requestPermission, onPermissionResult(it). */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) allGranted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        onPermissionResult(requestCode, allGranted);
        if (pendingPermission != null && pendingPermission.requestCode() == requestCode) onPermissionResult(pendingPermission);
    }

    public void onPermissionResult(int requestCode, boolean isAllGranted) {
    }

    /** Called just before a file or photo picker opens. */
    public void onBeforePickFile() {
        hideKeyboard();
    }

    public void showSnackbar(@StringRes int resId) {
        showMessage(resId);
    }

    /** A message in a snackbar, or a toast when the screen has no content view yet. */
    public void showSnackbar(@StringRes int resId, boolean isLong) {
        android.view.View root = findViewById(android.R.id.content);
        if (root == null) showToast(resId);
        else com.google.android.material.snackbar.Snackbar.make(root, resId, isLong
                ? com.google.android.material.snackbar.Snackbar.LENGTH_LONG : com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show();
    }

    /** A message the user dismisses with OK; cancelable decides whether back or an outside tap closes it too. */
    public void showAlertMessage(@StringRes int resId, boolean cancelable) {
        new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(resId).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showInfo(@StringRes int resId) {
        showMessage(resId);
    }

    public void showProgress() {
        showLoading();
    }

    public void hideProgress() {
        hideLoading();
    }

    /** A message the user has to acknowledge; [cancelable] lets back or an outside tap close it too. */
    public void showAlert(@StringRes int message, boolean cancelable) {
        showAlertMessage(message, cancelable);
    }

    /**
     * A launcher start on top of the app's running task (the launcher icon tapped again) only brings that task to
     * the front: the screen finishes and returns true.
     */
    public boolean handleStartupRedirect() {
        Intent intent = getIntent();
        if (!isTaskRoot() && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())) {
            finish();
            return true;
        }
        return false;
    }

    /** What a guest sign-in sends: this device's id. */
    public String getGuestLoginParam() {
        return co.valmera.app.utils.DeviceUtils.getDeviceId(this);
    }

    public void closeScreen() {
        finish();
    }

    private co.valmera.app.utils.PermissionUseCase pendingPermission;

    public boolean isPermissionGranted(String permission) {
        return hasPermission(permission);
    }

    /** Asks for the use case's permissions; the answer comes to onPermissionResult(useCase). */
    public void askPermission(co.valmera.app.utils.PermissionUseCase useCase) {
        pendingPermission = useCase;
        askPermissions(useCase.requestCode(), useCase.getPermissions());
    }

    public void requestPermission(co.valmera.app.utils.PermissionUseCase useCase) {
        askPermission(useCase);
    }

    public void onPermissionResult(co.valmera.app.utils.PermissionUseCase useCase) {
    }

    public boolean isLoadingShown() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /** The apps the organisation blocks during classes, kept for BlockedPackagesFetcher and HarmfulAppChecker. */
    public void saveBlockedPackages(java.util.ArrayList<String> blockedPackages) {
        co.valmera.app.utils.BlockedPackagesFetcher.INSTANCE.save(this, blockedPackages);
    }

    /** A snackbar over the screen's content, or a toast when the screen shows none yet. */
    public void showSnackbarOrToast(String message, boolean isLong) {
        View content = findViewById(android.R.id.content);
        if (content != null) {
            com.google.android.material.snackbar.Snackbar.make(content, message, isLong
                    ? com.google.android.material.snackbar.Snackbar.LENGTH_LONG
                    : com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    public void message(String message) {
        showToast(message);
    }

    /** A message the user closes with one button. */
    public void showMessageDialog(String message, String buttonText) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(buttonText, null).show();
    }

    /** The same request as askPermissions, under the name some screens call it by. */
    public void requestPermissions(int requestCode, rebus.permissionutils.PermissionEnum... permissions) {
        askPermissions(requestCode, permissions);
    }

    public boolean isProgressShowing() {
        return isLoadingShown();
    }

    public void showProgressDialog() {
        showLoading();
    }

    public void hideProgressDialog() {
        hideLoading();
    }

    public ViewModelProvider.Factory getVmFactory() {
        return viewModelFactory;
    }

    public void showSuccessMessage(String message) {
        showToast(message);
    }

    /** The same request as askPermissions, under the name some screens call it by. */
    public void requestAppPermissions(int requestCode, rebus.permissionutils.PermissionEnum... permissions) {
        askPermissions(requestCode, permissions);
    }

    public void showErrorRes(@StringRes int resId) {
        showError(resId);
    }
}
