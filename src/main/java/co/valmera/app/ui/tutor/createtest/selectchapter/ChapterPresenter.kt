package co.valmera.app.ui.tutor.createtest.selectchapter

import co.valmera.app.ui.base.BasePresenter2

/** Loads the chapters of a subject in a batch. */
interface ChapterPresenter<V : ChapterView> : BasePresenter2<V> {
    fun fetchChapters(subjectId: Int, batchId: Int)
}
