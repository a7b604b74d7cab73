package co.valmera.app.ui.student.cms.question

/** The presenter a question page attaches to while its view exists. */
interface MvpPresenter<V> {
    fun attachView(mvpView: V)
    fun onDetach()
}
