/*
 * Aliases the two offline download presenters to the contracts their screens inject.
 */
package co.valmera.app.di.module

import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesMvpPresenter
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesMvpView
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesPresenter
import co.valmera.app.ui.common.offline.download.OfflineDownloadPresenter
import co.valmera.app.ui.common.offline.download.OfflineDownloadView
import co.valmera.app.ui.common.offline.download.Presenter
import dagger.Binds
import dagger.Module

/** The downloads screens' presenters, under the interface types the screens inject. */
@Module
abstract class OfflineModule {

    /**
     * Presenter is the offline download package's own interface, distinct from createclass's
     * Presenter.
     */
    @Binds
    abstract fun bindOfflineDownloadPresenter(presenter: OfflineDownloadPresenter<OfflineDownloadView>): Presenter<OfflineDownloadView>

    /**
     * Files list presenter, keyed by
     * OfflineDownloadFilesMvpPresenter<OfflineDownloadFilesMvpView>.
     */
    @Binds
    abstract fun bindOfflineDownloadFilesPresenter(
        presenter: OfflineDownloadFilesPresenter<OfflineDownloadFilesMvpView>
    ): OfflineDownloadFilesMvpPresenter<OfflineDownloadFilesMvpView>
}
