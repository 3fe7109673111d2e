/*
 * Builds PinSetupViewModel instances for Dagger from one UserPreferences provider, which create
 * stores; each get fetches a value from it and passes it to newInstance, which calls the
 * constructor.
 */
package com.td.authenticator.ui.screens.pin;

import com.td.authenticator.data.preferences.UserPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PinSetupViewModel_Factory implements Factory<PinSetupViewModel> {
  private final Provider<UserPreferences> userPreferencesProvider;

  private PinSetupViewModel_Factory(Provider<UserPreferences> userPreferencesProvider) {
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public PinSetupViewModel get() {
    // A new view model is made on every call, and the provider decides whether the preferences
    // object is shared.
    return newInstance(userPreferencesProvider.get());
  }

  public static PinSetupViewModel_Factory create(
      Provider<UserPreferences> userPreferencesProvider) {
    return new PinSetupViewModel_Factory(userPreferencesProvider);
  }

  /**
   * Constructs directly when the caller already has the preferences.
   */
  public static PinSetupViewModel newInstance(UserPreferences userPreferences) {
    return new PinSetupViewModel(userPreferences);
  }
}
