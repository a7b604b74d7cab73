package co.valmera.app.ui.common.appSharability.data

/** What the sharing prompt reports with its share event: the feature shared and where from. */
class AnalyticsEventData(val featureName: String?, val screenName: String?)
