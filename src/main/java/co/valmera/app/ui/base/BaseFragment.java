package co.valmera.app.ui.base;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;

import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.di.component.ActivityComponent;

import javax.inject.Inject;

import rebus.permissionutils.PermissionEnum;

/** The base of every fragment: its host BaseActivity's component, and the MvpView side handed to that host. */
public abstract class BaseFragment extends Fragment implements MvpView {

    @Inject
    public ViewModelProvider.Factory viewModelFactory;

    private ViewGroup rootView;

    /** Runs setUp once the view exists, so fragments set up their views in one place. */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initInjection();
        setUp(view);
        onViewCreated(view);
    }

    /** Sets up the created view: read arguments, fill views, set listeners. */
    public void setUp(View view) {
    }

    /** The view that snackbars attach to. */
    public void setRootView(ViewGroup view) {
        rootView = view;
    }

    public void showSnackbar(String message) {
        View anchor = rootView != null ? rootView : getView();
        if (anchor != null) Snackbar.make(anchor, message, Snackbar.LENGTH_SHORT).show();
    }

    public void showMessage(String message) {
        getBaseActivity().showMessage(message);
    }

    public void showToast(String message) {
        getBaseActivity().showToast(message);
    }

    /** The host's loading indicator; fragments that show their own first call these. */
    public void showProgress() {
        getBaseActivity().showLoading();
    }

    public void hideProgress() {
        if (getActivity() != null) getBaseActivity().hideLoading();
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) requireActivity();
    }

    public ActivityComponent getActivityComponent() {
        return getBaseActivity().getActivityComponent();
    }

    @Override
    public void showLoading() {
        getBaseActivity().showLoading();
    }

    @Override
    public void hideLoading() {
        if (getActivity() != null) getBaseActivity().hideLoading();
    }

    @Override
    public void showToast(@StringRes int resId) {
        getBaseActivity().showToast(resId);
    }

    @Override
    public void showError(@StringRes int resId) {
        getBaseActivity().showError(resId);
    }

    public void showError(String message) {
        getBaseActivity().showError(message);
    }

    @Override
    public void onError(@Nullable String message) {
        getBaseActivity().onError(message);
    }

    @Override
    public void showApiError(@Nullable String message) {
        getBaseActivity().showApiError(message);
    }

    @Override
    public void showRetryDialog(@Nullable Bundle bundle, @Nullable String tag, @Nullable String mode) {
        getBaseActivity().showRetryDialog(bundle, tag, mode);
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
        return getContext();
    }

    @Override
    public void openLoginScreen() {
        getBaseActivity().openLoginScreen();
    }

    @Override
    public void onLogout() {
        if (getActivity() != null) getBaseActivity().onLogout();
    }

    @Override
    public void deleteOfflineDownloads() {
        if (getActivity() != null) getBaseActivity().deleteOfflineDownloads();
    }

    @Override
    public int getOrgId() {
        return getBaseActivity().getOrgId();
    }

    private boolean dataLoaded;

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean loaded) {
        dataLoaded = loaded;
    }

    /** The page's data changed elsewhere: it reloads when shown again. */
    public void setDataChanged(boolean changed) {
        dataLoaded = !changed;
    }

    /** Loads the page's content; pagers call it the first time the page is shown. */
    public void loadData() {
        dataLoaded = true;
        onRetry();
    }

    /** A pager selected this page: it loads its data through onScreenOpened. */
    public void onTabSelected() {
        onScreenOpened();
    }

    /** The page is shown: it loads its content (loadData), unless it loads its own way. */
    public void onScreenOpened() {
        loadData();
    }

    /** Asks for the permissions; the answer comes to onPermissionResult (granted only when all are). */
    public void requestPermissions(int requestCode, rebus.permissionutils.PermissionEnum... permissions) {
        String[] names = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) names[i] = permissions[i].toString();
        requestPermissions(requestCode, names);
    }

    public void setLoaderVisible(boolean visible) {
        if (visible) showProgress();
        else hideProgress();
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public void showLoader() {
        showLoading();
    }

    public void hideLoader() {
        hideLoading();
    }

    public void showToastText(String message) {
        showToast(message);
    }

    /** Loads the content again; pages that load something override it. */
    public void onRetry() {
    }

    public void onRetryRequested() {
        onRetry();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for permissions; the answer comes to onPermissionResult with the same request code. */
    public void requestPermissions(int requestCode, String[] permissions) {
        requestPermissions(permissions, requestCode);
    }

    /** Asks for the permissions; the answer comes to onPermissionResult with the request code. */
    public void requestAppPermissions(int requestCode, PermissionEnum... permissions) {
        String[] names = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) names[i] = permissions[i].toString();
        requestPermissions(names, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        onPermissionResult(requestCode, granted);
        if (pendingUseCase != null && pendingUseCase.requestCode() == requestCode) {
            co.valmera.app.utils.PermissionUseCase useCase = pendingUseCase;
            pendingUseCase = null;
            onPermissionUseCase(useCase);
            onPermissionResult(useCase);
        }
    }

    public void onPermissionResult(int requestCode, boolean isGranted) {
    }

    /** Set from the fragment's arguments when it is to fetch as soon as its view is ready. */
    protected boolean toPerformApiWork;
    private boolean dataFetched;

    public boolean isDataFetched() {
        return dataFetched;
    }

    public void setDataFetched(boolean dataFetched) {
        this.dataFetched = dataFetched;
    }

    /** Loads (or reloads) the page's data; a pager host calls it when the page is first shown. */
    public void onReload() {
    }

    /** The fragment's root view, that snackbars attach to. */
    public void attachViewGroup(ViewGroup view) {
        setRootView(view);
    }

    /** Sets up the fragment's views; a page that is shown again calls it again. */
    public void initViews(View view) {
    }

    /** Back was pressed while this fragment is the page shown. */
    public void onBackPressed() {
    }

    public boolean isNetworkConnected() {
        return getBaseActivity().isNetworkConnected();
    }

    public void hideKeyboard() {
        getBaseActivity().hideKeyboard();
    }

    public void showMessage(@StringRes int resId) {
        getBaseActivity().showMessage(resId);
    }

    /** The kind of OTP request a sign-in page sends. */
    public String getSmsRequestType() {
        return "login";
    }

    private co.valmera.app.utils.PermissionUseCase pendingUseCase;

    public co.valmera.app.ValmeraApplication getBaseApplication() {
        return (co.valmera.app.ValmeraApplication) requireActivity().getApplication();
    }

    /** Runs once the view is created, before setUp: a fragment that injects itself late does it here. */
    public void initInjection() {
    }

    /** Asks for the use case's permissions; the answer comes to onPermissionUseCase (and onPermissionResult). */
    public void requestPermissionUseCase(co.valmera.app.utils.PermissionUseCase useCase) {
        pendingUseCase = useCase;
        requestAppPermissions(useCase.requestCode(), useCase.getPermissions());
    }

    public void onPermissionUseCase(co.valmera.app.utils.PermissionUseCase useCase) {
    }

    /** The view exists: a fragment that sets up here rather than in setUp. */
    public void onViewCreated(View view) {
    }

    /** The same request as requestPermissionUseCase, under the name the homework form calls it by. */
    public void askPermissions(co.valmera.app.utils.PermissionUseCase useCase) {
        requestPermissionUseCase(useCase);
    }

    public void onPermissionResult(co.valmera.app.utils.PermissionUseCase useCase) {
    }
}
