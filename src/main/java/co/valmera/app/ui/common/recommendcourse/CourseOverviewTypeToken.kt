/*
 * Captures the generic overview course type so Gson can deserialize JSON into it.
 */
package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import com.google.gson.reflect.TypeToken

class CourseOverviewTypeToken : TypeToken<GetOverviewModel.OverViewCourseModel>()
