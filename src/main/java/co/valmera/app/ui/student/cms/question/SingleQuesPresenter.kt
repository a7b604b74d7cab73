package co.valmera.app.ui.student.cms.question

import javax.inject.Inject

/** Holds the question page while it is attached; the page itself keeps the answers and times. */
class SingleQuesPresenter<V> @Inject constructor() : MvpPresenter<V> {

    private var view: V? = null

    override fun attachView(mvpView: V) {
        view = mvpView
    }

    override fun onDetach() {
        view = null
    }
}
