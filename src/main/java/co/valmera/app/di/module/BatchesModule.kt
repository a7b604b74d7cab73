/*
 * Aliases two batch presenter classes to the contracts injected in their place; @Binds adds no new
 * object.
 */
package co.valmera.app.di.module

import co.valmera.app.ui.tutor.batchdetails.students.StudentsMvpPresenter
import co.valmera.app.ui.tutor.batchdetails.students.StudentsPresenter
import co.valmera.app.ui.tutor.batchdetails.students.StudentsView
import co.valmera.app.ui.tutor.createbatch.selectstudents.MvpPresenter
import co.valmera.app.ui.tutor.createbatch.selectstudents.MvpView
import co.valmera.app.ui.tutor.createbatch.selectstudents.SelectStudentsPresenter
import dagger.Binds
import dagger.Module

/** The batch screens inject their presenters by contract. */
@Module
abstract class BatchesModule {

    /**
     * StudentsPresenter must be injectable itself; the StudentsView type argument is part of the
     * key.
     */
    @Binds
    abstract fun bindStudentsPresenter(presenter: StudentsPresenter<StudentsView>): StudentsMvpPresenter<StudentsView>

    /**
     * MvpPresenter and MvpView here are the selectstudents package's own types, apart from
     * same-named ones elsewhere.
     */
    @Binds
    abstract fun bindSelectStudentsPresenter(presenter: SelectStudentsPresenter<MvpView>): MvpPresenter<MvpView>
}
