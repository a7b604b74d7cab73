/*
 * Ties each ActivityComponent to one activity: exposes it as AppCompatActivity and builds the chat
 * window's presenter factory from providers, so each get() on the disposable provider can yield a
 * new CompositeDisposable.
 */
package co.valmera.app.di.module

import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.data.DataManager
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowMvpView
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowPresenterFactory
import co.valmera.app.utils.rx.SchedulerProvider

import dagger.Module
import dagger.Provides
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Provider

@Module
class ActivityModule(private val activity: AppCompatActivity) {

    /**
     * Only AppCompatActivity is bound here; Context in this graph still comes from AppModule as
     * the Application.
     */
    @Provides
    fun provideActivity(): AppCompatActivity = activity

    /** The chat window makes its presenter with this factory. */
    @Provides
    fun provideChatWindowPresenterFactory(dataManager: Provider<DataManager>, schedulerProvider: Provider<SchedulerProvider>,
                                          compositeDisposable: Provider<CompositeDisposable>): ChatWindowPresenterFactory<ChatWindowMvpView> =
        ChatWindowPresenterFactory.create(dataManager, schedulerProvider, compositeDisposable)
}
