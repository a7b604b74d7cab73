package co.valmera.app.ui.antmedia.ui.session.events

/** A live class ended, was scheduled or was cancelled: lists of sessions load again. */
class SessionEndedEvent

/** The tutor's camera went off during the class. */
class TutorVideoDisabledEvent
