/*
 * Builds ChatWindowPresenter instances for dependency injection. The three providers are stored at
 * construction, and each get() asks every provider for a value at that moment and passes the
 * results to newPresenter. The static create method wraps the constructor, and newPresenter builds
 * a presenter directly from dependencies that are already resolved.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import javax.inject.Provider;

import co.valmera.app.data.DataManager;

import io.reactivex.disposables.CompositeDisposable;

import co.valmera.app.utils.rx.SchedulerProvider;

public final class ChatWindowPresenterFactory<V extends ChatWindowMvpView> implements Provider {
  public final Provider<DataManager> dataManagerProvider;

  public final Provider<SchedulerProvider> schedulerProvider;

  public final Provider<CompositeDisposable> compositeDisposableProvider;

  public ChatWindowPresenterFactory(Provider<DataManager> dataManagerProvider,
      Provider<SchedulerProvider> schedulerProvider,
      Provider<CompositeDisposable> compositeDisposableProvider) {
    this.dataManagerProvider = dataManagerProvider;
    this.schedulerProvider = schedulerProvider;
    this.compositeDisposableProvider = compositeDisposableProvider;
  }

  public static <V extends ChatWindowMvpView> ChatWindowPresenterFactory<V> create(
      Provider<DataManager> dataManagerProvider, Provider<SchedulerProvider> schedulerProvider,
      Provider<CompositeDisposable> compositeDisposableProvider) {
    return new ChatWindowPresenterFactory<V>(dataManagerProvider, schedulerProvider, compositeDisposableProvider);
  }

  public static <V extends ChatWindowMvpView> ChatWindowPresenter<V> newPresenter(
      DataManager dataManager, SchedulerProvider schedulerProvider,
      CompositeDisposable compositeDisposable) {
    return new ChatWindowPresenter<V>(dataManager, schedulerProvider, compositeDisposable);
  }

  @Override
  public ChatWindowPresenter<V> get() {
    // The providers are queried on every call, in the order data manager, scheduler, disposable.
    // Each presenter therefore receives whatever the providers return at that time.
    return newPresenter(dataManagerProvider.get(), schedulerProvider.get(), compositeDisposableProvider.get());
  }
}
