package co.valmera.app.ui.common.freeresources.freetest.bottomsheets

/** What the free-test timeline sheets hand back: the attempts as shown, and each time as shown with its epoch millis. */
interface FreeTestSheetListener {
    fun onAttemptsSelected(attemptsText: String)
    fun onStartTimeSelected(startTime: String, epochMillis: Long)
    fun onEndTimeSelected(endTime: String, epochMillis: Long)
}
