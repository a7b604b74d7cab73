package co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender

import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity

/** The timings screen of organisations whose timetable is a calendar of classes. */
class BatchTimingsWithCalender : BatchTimingActivity()
