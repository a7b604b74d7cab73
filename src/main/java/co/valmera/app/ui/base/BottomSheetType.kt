package co.valmera.app.ui.base

/** Bottom sheets a deeplink can open over BottomSheetBaseActivity; alias is the deeplink's paramOne. */
enum class BottomSheetType(val alias: String) {
    SIGNUP("signup")
}
