package co.valmera.app.ui.tutor.batchdetails.tests

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.peerchallenge.FooterCard
import co.valmera.app.data.model.peerchallenge.ScoreBoardSummary
import co.valmera.app.data.model.student.TestLinkModel

/** One row of the tests tab. */
data class TestListUiModel(val test: TestBaseModel)

/** A page of the list (or of a search's matches) as loaded. */
data class TestsLoadedState(val error: String?, val isSearch: Boolean, val list: List<TestListUiModel>)

/** The whole list after a fresh load, with the batch's test count and a student's challenge cards. */
data class TestsPerformanceState(val items: List<TestListUiModel>, val totalTests: Int, val scoreboardSummary: ScoreBoardSummary?,
                                 val footerCard: FooterCard?)

/** Where a started test opens. */
data class TestLinkState(val testLink: TestLinkModel.TestLink?, val test: TestBaseModel?)
