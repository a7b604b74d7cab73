package co.valmera.app.ui.common.appSharability

/** A screen that offers the app-sharing prompt after an action. */
interface AppSharingListener
