/*
 * Builds HomeViewModel instances for Dagger from three providers: an account repository, an
 * account status data source and user preferences. create stores the providers in a new factory,
 * and each get asks every provider for a value, then hands them to newInstance, which calls the
 * constructor with the arguments in that fixed order.
 */
package com.td.authenticator.ui.screens.home;

import com.td.authenticator.data.preferences.UserPreferences;
import com.td.authenticator.data.repository.AccountRepository;
import com.td.authenticator.network.AccountStatusDataSource;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<AccountRepository> repositoryProvider;

  private final Provider<AccountStatusDataSource> statusRepositoryProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  private HomeViewModel_Factory(Provider<AccountRepository> repositoryProvider,
      Provider<AccountStatusDataSource> statusRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.repositoryProvider = repositoryProvider;
    this.statusRepositoryProvider = statusRepositoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each call makes a new HomeViewModel, and the three providers are asked for values in field
    // order first. Whether those values are shared between calls depends on how the given
    // providers are scoped.
    return newInstance(repositoryProvider.get(), statusRepositoryProvider.get(), userPreferencesProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<AccountRepository> repositoryProvider,
      Provider<AccountStatusDataSource> statusRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new HomeViewModel_Factory(repositoryProvider, statusRepositoryProvider, userPreferencesProvider);
  }

  /**
   * Lets callers that already hold the dependencies skip the providers, and the argument order
   * must match the HomeViewModel constructor.
   */
  public static HomeViewModel newInstance(AccountRepository repository,
      AccountStatusDataSource statusRepository, UserPreferences userPreferences) {
    return new HomeViewModel(repository, statusRepository, userPreferences);
  }
}
