package co.valmera.app.ui.common.freeresources.selecttags

import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.MvpView

/** The tag picker: told when a tag made here has been created. */
interface SelectTagsView : MvpView {
    fun onItemAdded(nameId: NameId?)
}
