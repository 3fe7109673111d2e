/*
 * Creates DataEncryption objects from a Context that is read from a stored provider.
 */
package com.td.authenticator.security;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DataEncryption_Factory implements Factory<DataEncryption> {
  private final Provider<Context> contextProvider;

  private DataEncryption_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataEncryption get() {
    // A new DataEncryption is built on every call; the Context is taken from the provider at that
    // moment.
    return newInstance(contextProvider.get());
  }

  public static DataEncryption_Factory create(Provider<Context> contextProvider) {
    return new DataEncryption_Factory(contextProvider);
  }

  public static DataEncryption newInstance(Context context) {
    return new DataEncryption(context);
  }
}
