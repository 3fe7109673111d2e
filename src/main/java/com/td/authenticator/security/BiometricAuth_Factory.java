/*
 * Creates BiometricAuth objects from a Context that is read from a stored provider.
 */
package com.td.authenticator.security;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BiometricAuth_Factory implements Factory<BiometricAuth> {
  private final Provider<Context> contextProvider;

  private BiometricAuth_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BiometricAuth get() {
    // A new BiometricAuth is built on every call; the Context is taken from the provider at that
    // moment.
    return newInstance(contextProvider.get());
  }

  public static BiometricAuth_Factory create(Provider<Context> contextProvider) {
    return new BiometricAuth_Factory(contextProvider);
  }

  public static BiometricAuth newInstance(Context context) {
    return new BiometricAuth(context);
  }
}
