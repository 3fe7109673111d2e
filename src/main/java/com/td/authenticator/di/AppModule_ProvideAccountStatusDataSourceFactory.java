/*
 * Supplies the AccountStatusDataSource that AppModule.INSTANCE provides. The factory takes no
 * inputs, so a single shared factory object serves all callers.
 */
package com.td.authenticator.di;

import com.td.authenticator.network.AccountStatusDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideAccountStatusDataSourceFactory implements Factory<AccountStatusDataSource> {
  @Override
  public AccountStatusDataSource get() {
    return provideAccountStatusDataSource();
  }

  public static AppModule_ProvideAccountStatusDataSourceFactory create() {
    // InstanceHolder is initialised only when it is first used here, and JVM class initialisation
    // makes that one-time creation thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static AccountStatusDataSource provideAccountStatusDataSource() {
    // Dagger's checkNotNullFromProvides throws a NullPointerException if the module method returns
    // null, so callers never receive a null data source.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAccountStatusDataSource());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideAccountStatusDataSourceFactory INSTANCE = new AppModule_ProvideAccountStatusDataSourceFactory();
  }
}
