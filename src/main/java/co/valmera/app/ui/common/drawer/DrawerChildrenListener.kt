package co.valmera.app.ui.common.drawer

import co.valmera.app.data.model.base.StudentBaseModel

/** A parent picked one of the children in the drawer's children sheet. */
fun interface DrawerChildrenListener {
    fun onChildSelected(child: StudentBaseModel)
}
