/*
 * Creates the DatabaseEncryptionManager from a Context through AppModule.INSTANCE. The static
 * method can also be called directly with a Context to skip the provider.
 */
package com.td.authenticator.di;

import android.content.Context;

import com.td.authenticator.data.local.DatabaseEncryptionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideDatabaseEncryptionManagerFactory implements Factory<DatabaseEncryptionManager> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideDatabaseEncryptionManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DatabaseEncryptionManager get() {
    // The Context is read from its provider on every call, and the result is passed straight to
    // the static method below.
    return provideDatabaseEncryptionManager(contextProvider.get());
  }

  public static AppModule_ProvideDatabaseEncryptionManagerFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideDatabaseEncryptionManagerFactory(contextProvider);
  }

  public static DatabaseEncryptionManager provideDatabaseEncryptionManager(Context context) {
    // This method fails fast with a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDatabaseEncryptionManager(context));
  }
}
