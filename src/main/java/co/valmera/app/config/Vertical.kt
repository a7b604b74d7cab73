package co.valmera.app.config

/** One service of an environment (base, web, cdn, socket, ...): the URLs known for it and the one selected. */
data class Vertical(val name: String, var urls: List<String>, var selectedIndex: Int)
