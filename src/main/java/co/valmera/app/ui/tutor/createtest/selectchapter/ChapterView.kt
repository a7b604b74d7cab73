/*
 * The chapter picker's view, shown the loaded chapters to choose from.
 */
package co.valmera.app.ui.tutor.createtest.selectchapter

import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.MvpView

interface ChapterView : MvpView {
    fun showChapters(chapters: ArrayList<NameId>)
}
