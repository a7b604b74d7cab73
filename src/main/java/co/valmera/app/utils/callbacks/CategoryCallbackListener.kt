package co.valmera.app.utils.callbacks

/** Told when the categories sheet has saved the user's picks. */
fun interface CategoryCallbackListener {
    fun onCategoryCallback()
}
