/*
 * Builds the single HTTP stack: one Gson, one OkHttpClient, a Retrofit on AppModule's base URL
 * with Gson conversion and the Rx error-handling call adapter, and the ApiService made from it,
 * all shared app-wide.
 */
package co.valmera.app.di.module

import co.valmera.app.data.network.ApiService
import co.valmera.app.data.network.retrofit.RxErrorHandlingCallAdapterFactory
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Named
import javax.inject.Singleton

@Module
class NetworkModule {

    /**
     * Retrofit's Gson converter uses this same instance.
     */
    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    /**
     * A default OkHttpClient; no interceptors or timeouts are set here.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient()

    /** baseUrl comes from the environment config and must end with "/". */
    @Provides
    @Singleton
    fun provideRetrofit(@Named("baseUrl") baseUrl: String, okHttpClient: OkHttpClient, gson: Gson): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
            .build()

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)
}
