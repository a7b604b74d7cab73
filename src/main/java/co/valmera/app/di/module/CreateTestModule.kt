/*
 * Aliases four create-test presenters, for the test type, chapter and topic steps and the hosting
 * activity, to their contracts. A request for a contract with the same view type argument resolves
 * to these classes; any other argument has no binding.
 */
package co.valmera.app.di.module

import co.valmera.app.ui.tutor.createtest.selectchapter.ChapterPresenter
import co.valmera.app.ui.tutor.createtest.selectchapter.ChapterView
import co.valmera.app.ui.tutor.createtest.selectchapter.SelectChapterPresenter
import co.valmera.app.ui.tutor.createtest.selecttopic.SelectTopicPresenter
import co.valmera.app.ui.tutor.createtest.selecttopic.TopicPresenter
import co.valmera.app.ui.tutor.createtest.selecttopic.TopicView
import co.valmera.app.ui.tutor.createtest.testtype.MvpPresenter
import co.valmera.app.ui.tutor.createtest.testtype.MvpView
import co.valmera.app.ui.tutor.createtest.testtype.TestTypePresenter
import co.valmera.app.ui.tutor.createtest.CreateTestMvpPresenter
import co.valmera.app.ui.tutor.createtest.CreateTestMvpView
import co.valmera.app.ui.tutor.createtest.CreateTestPresenter
import dagger.Binds
import dagger.Module

/** The create-test screens inject their presenters by interface. */
@Module
abstract class CreateTestModule {

    /**
     * MvpPresenter and MvpView come from the testtype package, a key unrelated to same-named
     * interfaces in other ActivityComponent modules.
     */
    @Binds
    abstract fun testTypePresenter(presenter: TestTypePresenter<MvpView>): MvpPresenter<MvpView>

    /**
     * SelectChapterPresenter must itself be injectable for this alias to resolve.
     */
    @Binds
    abstract fun chapterPresenter(presenter: SelectChapterPresenter<ChapterView>): ChapterPresenter<ChapterView>

    /**
     * Topic step, keyed by TopicPresenter<TopicView>.
     */
    @Binds
    abstract fun topicPresenter(presenter: SelectTopicPresenter<TopicView>): TopicPresenter<TopicView>

    /**
     * The activity-level presenter of the create-test flow, bound separately from its steps.
     */
    @Binds
    abstract fun createTestPresenter(presenter: CreateTestPresenter<CreateTestMvpView>): CreateTestMvpPresenter<CreateTestMvpView>
}
