/*
 * The topic picker's view, shown the tutor's own topics and all topics.
 */
package co.valmera.app.ui.tutor.createtest.selecttopic

import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.base.MvpView

interface TopicView : MvpView {
    fun showTopics(tutorTopics: ArrayList<Topic>, allTopics: ArrayList<Topic>)
}
