package co.valmera.app.events

/** Sent once a web store screen has its dependencies injected. */
class InjectionEvent
