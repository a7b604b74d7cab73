/*
 * Callbacks the live-class presenter calls with each request's result, in both the older and newer
 * response shapes. They also carry the clash error and the confirmation that the clashing class
 * was ended.
 */
package co.valmera.app.ui.common.liveClasses

import co.valmera.app.data.model.antmedia.CreateSessionErrorModel
import co.valmera.app.data.model.antmedia.createSessionRM.CreateData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.LiveDataResponseModel
import co.valmera.app.data.model.liveClasses.SessionResponse
import co.valmera.app.ui.base.MvpView

/** The live-class form as its presenter sees it. */
interface LiveClassView : MvpView {
    fun onAssigneesFetched(list: ArrayList<AssigneeData>?)
    fun onSessionCreated(response: CreateLiveSessionResponseModel)
    fun onSessionCreatedV3(response: CreateData)
    fun onSessionFetched(sessionResponse: SessionResponse)
    fun onExistingSessionFetched(response: ExistingData)
    fun onLiveDataFetched(response: LiveDataResponseModel)
    fun onSessionDeleted()
    fun showForceEndSuccess()
    /**
     * Receives the 409 body parsed into the error model; the presenter keeps its session id until
     * the tutor confirms.
     */
    fun onCreateSessionError(errorData: CreateSessionErrorModel)
}
