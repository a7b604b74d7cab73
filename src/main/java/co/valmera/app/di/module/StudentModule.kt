package co.valmera.app.di.module

import co.valmera.app.ui.student.cms.question.MvpPresenter
import co.valmera.app.ui.student.cms.question.SingleQuesPresenter
import dagger.Binds
import dagger.Module

/** Presenters of the student screens that are injected under their interface. */
@Module
abstract class StudentModule {

    @Binds
    abstract fun bindSingleQuesPresenter(presenter: SingleQuesPresenter<Any>): MvpPresenter<Any>
}
