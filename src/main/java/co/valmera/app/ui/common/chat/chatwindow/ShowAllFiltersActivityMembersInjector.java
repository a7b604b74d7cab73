/*
 * Assigns the given FiltersPresenter directly to a ShowAllFiltersActivity's presenter field,
 * without any checks, for use by injection code.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import dagger.MembersInjector;

import filters.FiltersPresenter;
import filters.FiltersView;

public final class ShowAllFiltersActivityMembersInjector implements MembersInjector<ShowAllFiltersActivity> {
  public static void injectPresenter(ShowAllFiltersActivity instance, FiltersPresenter<FiltersView> presenter) {
    instance.presenter = presenter;
  }
}
