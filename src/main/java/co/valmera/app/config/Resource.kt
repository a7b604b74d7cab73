package co.valmera.app.config

/** The outcome of a developer-screen action ("UPDATE", "DELETE"). */
data class Resource(val isSuccess: Boolean, val action: String)
