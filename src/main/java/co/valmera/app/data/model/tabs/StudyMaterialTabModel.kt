package co.valmera.app.data.model.tabs

/** A tab of a tabbed screen: the key that picks its page and the label it shows. */
data class StudyMaterialTabModel(val key: String?, val label: String?) {
    val type: String? get() = key
    val tabName: String? get() = label
}
