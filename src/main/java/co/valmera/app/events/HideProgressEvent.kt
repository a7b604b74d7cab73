package co.valmera.app.events

/** Asks the screen showing a web page's progress to hide it. */
class HideProgressEvent
