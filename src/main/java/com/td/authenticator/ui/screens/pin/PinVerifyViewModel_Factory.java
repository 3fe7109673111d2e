/*
 * Builds PinVerifyViewModel instances for Dagger from one UserPreferences provider, which create
 * stores; each get fetches a value from it and passes it to newInstance, which calls the
 * constructor.
 */
package com.td.authenticator.ui.screens.pin;

import com.td.authenticator.data.preferences.UserPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PinVerifyViewModel_Factory implements Factory<PinVerifyViewModel> {
  private final Provider<UserPreferences> userPreferencesProvider;

  private PinVerifyViewModel_Factory(Provider<UserPreferences> userPreferencesProvider) {
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public PinVerifyViewModel get() {
    // A new view model is made on every call, and the provider decides whether the preferences
    // object is shared.
    return newInstance(userPreferencesProvider.get());
  }

  public static PinVerifyViewModel_Factory create(
      Provider<UserPreferences> userPreferencesProvider) {
    return new PinVerifyViewModel_Factory(userPreferencesProvider);
  }

  /**
   * Constructs directly when the caller already has the preferences.
   */
  public static PinVerifyViewModel newInstance(UserPreferences userPreferences) {
    return new PinVerifyViewModel(userPreferences);
  }
}
