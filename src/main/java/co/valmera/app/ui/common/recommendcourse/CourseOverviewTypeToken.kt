package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import reflection.GenericTypeHolder

/**
 * Supplies the OverViewCourseModel type that Gson parses the overview extra into.
 */
class CourseOverviewTypeToken : GenericTypeHolder<GetOverviewModel.OverViewCourseModel>()
