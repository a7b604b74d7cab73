package co.valmera.app.ui.tutor.createtest.selecttopic

import co.valmera.app.ui.base.BasePresenter2

/** Loads the topics (assignable tests) of a chapter in a batch. */
interface TopicPresenter<V : TopicView> : BasePresenter2<V> {
    fun fetchTopics(chapterId: Int, batchId: Int)
}
