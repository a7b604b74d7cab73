package co.valmera.app.ui.base

import co.valmera.app.data.network.retrofit.RetrofitException

/** The error a failed Resource carries: the backend call's RetrofitException. */
class ResourceError(val retrofitException: RetrofitException?) : Exception(retrofitException?.errorMessage, retrofitException) {
    val exception: RetrofitException? get() = retrofitException
}
