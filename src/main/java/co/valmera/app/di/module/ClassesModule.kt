/*
 * Aliases the class-creation and attendance presenters to their contracts for ActivityComponent.
 */
package co.valmera.app.di.module

import co.valmera.app.ui.tutor.attendance.AttendancePresenter
import co.valmera.app.ui.tutor.attendance.AttendanceView
import co.valmera.app.ui.tutor.attendance.MvpPresenter
import co.valmera.app.ui.tutor.createclass.ClassPresenter
import co.valmera.app.ui.tutor.createclass.CreateClassView
import co.valmera.app.ui.tutor.createclass.Presenter
import dagger.Binds
import dagger.Module

/** The class and attendance screens inject their presenters by contract. */
@Module
abstract class ClassesModule {

    /**
     * Presenter is createclass's own interface, a different key from OfflineModule's Presenter.
     */
    @Binds
    abstract fun bindClassPresenter(presenter: ClassPresenter<CreateClassView>): Presenter<CreateClassView>

    /**
     * MvpPresenter is the attendance package's type, so it never collides with other modules'
     * MvpPresenter.
     */
    @Binds
    abstract fun bindAttendancePresenter(presenter: AttendancePresenter<AttendanceView>): MvpPresenter<AttendanceView>
}
