package co.valmera.app.ui.common.userprofile

import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.ui.base.MvpView

/** A user's profile screen: its header and tabs, the photo, and the student's status. */
interface UserProfileView : MvpView {
    fun onProfileLoaded(data: TabsResponseModel.TabsResponse?)
    fun onNameUpdated(name: String)
    fun onProfilePictureDeleted()
    fun onProfilePictureUpdated(url: String)
    fun onActiveStatusChanged(status: Int)
    fun closeScreen()
    fun openAttendance(batch: BatchList, student: StudentBaseModel)
}
