package co.valmera.app.ui.base

/** The home's search box hands its text to the shown tab's list (tab name, query). */
fun interface SearchFilter {
    fun onSearchQuery(tabName: String, query: String)
}
