/*
 * Wraps Retrofit's stock RxJava2 call adapters so that a Single or Observable returned by an API
 * method fails with a RetrofitException. Retrofit asks get for one adapter per method; the wrapper
 * lets the stock adapter build the stream, then maps its error through asRetrofitException.
 */
package co.valmera.app.data.network.retrofit

import co.valmera.app.data.network.ApiService
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.POST
import java.io.IOException
import java.lang.reflect.Type

/**
 * RxJava2 call adapters whose Single and Observable fail with a RetrofitException, whatever went wrong.
 */
class RxErrorHandlingCallAdapterFactory private constructor() : CallAdapter.Factory() {

    private val original = RxJava2CallAdapterFactory.create()

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returns null when the stock factory cannot adapt this return type, so Retrofit moves on
        // to its other factories.
        @Suppress("UNCHECKED_CAST")
        val wrapped = original.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
        // Marks the method whose @POST path equals ApiService.TOKEN_REFRESH, so a 401 from that
        // call gets tokenRefreshable false.
        val isTokenRefresh = annotations.any { it is POST && it.value == ApiService.TOKEN_REFRESH }
        return RxCallAdapterWrapper(wrapped, isTokenRefresh)
    }

    private class RxCallAdapterWrapper(
        private val wrapped: CallAdapter<Any, Any>,
        private val isTokenRefresh: Boolean
    ) : CallAdapter<Any, Any> {

        override fun responseType(): Type = wrapped.responseType()

        /**
         * Only Single and Observable get the error mapping; any other adapted type is returned as
         * the stock adapter built it.
         */
        override fun adapt(call: Call<Any>): Any = when (val result = wrapped.adapt(call)) {
            is Single<*> -> result.onErrorResumeNext(Function<Throwable, SingleSource<Nothing>> { Single.error(asRetrofitException(it)) })
            is Observable<*> -> result.onErrorResumeNext(Function<Throwable, ObservableSource<Nothing>> { Observable.error(asRetrofitException(it)) })
            else -> result
        }

        /**
         * An existing RetrofitException is kept as is, so it is not wrapped twice.
         */
        private fun asRetrofitException(throwable: Throwable): RetrofitException = when (throwable) {
            is RetrofitException -> throwable
            is HttpException -> RetrofitException.httpError(throwable.response()!!, isTokenRefresh)
            is IOException -> RetrofitException.networkError(throwable)
            else -> RetrofitException.unexpectedError(throwable)
        }
    }

    companion object {
        @JvmStatic
        fun create(): CallAdapter.Factory = RxErrorHandlingCallAdapterFactory()
    }
}
