package co.valmera.app.ui.updateApk

/** The host of the app-update sheet: the sheet was closed, or its install action tapped. */
interface ApkUpdateSheetListener {
    fun onSheetDismissed() {}
    fun onInstallActionClicked() {}
}
