/*
 * Builds the AppDatabase by passing a Context and a DatabaseEncryptionManager to
 * AppModule.INSTANCE.provideAppDatabase. The factory stores one provider for each input and reads
 * both each time get() runs.
 */
package com.td.authenticator.di;

import android.content.Context;

import com.td.authenticator.data.local.AppDatabase;
import com.td.authenticator.data.local.DatabaseEncryptionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideAppDatabaseFactory implements Factory<AppDatabase> {
  private final Provider<Context> contextProvider;

  private final Provider<DatabaseEncryptionManager> encryptionManagerProvider;

  private AppModule_ProvideAppDatabaseFactory(Provider<Context> contextProvider,
      Provider<DatabaseEncryptionManager> encryptionManagerProvider) {
    this.contextProvider = contextProvider;
    this.encryptionManagerProvider = encryptionManagerProvider;
  }

  @Override
  public AppDatabase get() {
    // The Context is fetched before the encryption manager. Nothing is cached, so each call
    // produces whatever the module method returns for those two inputs.
    return provideAppDatabase(contextProvider.get(), encryptionManagerProvider.get());
  }

  public static AppModule_ProvideAppDatabaseFactory create(Provider<Context> contextProvider,
      Provider<DatabaseEncryptionManager> encryptionManagerProvider) {
    return new AppModule_ProvideAppDatabaseFactory(contextProvider, encryptionManagerProvider);
  }

  public static AppDatabase provideAppDatabase(Context context,
      DatabaseEncryptionManager encryptionManager) {
    // A null result from the module method becomes a NullPointerException here instead of a null
    // database handed to its users.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAppDatabase(context, encryptionManager));
  }
}
