// Stand-in for the Flyy rewards SDK (no registry serves it): keeps the organisation's keys and the user it was
// given, and shows nothing.
package co.valmera.app.ui.common.drawer

import co.valmera.app.data.model.base.UserBaseModel

object FlyyHelper {
    var orgKeys: String? = null
        private set
    var user: UserBaseModel? = null
        private set

    @JvmStatic
    fun setOrgKeys(keys: String?) {
        orgKeys = keys
    }

    @JvmStatic
    fun setUser(user: UserBaseModel?) {
        this.user = user
    }
}
