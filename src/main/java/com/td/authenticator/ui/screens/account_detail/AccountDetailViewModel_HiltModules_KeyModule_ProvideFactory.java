/*
 * Exposes KeyModule.provide() as a Dagger factory that returns the Boolean flag, and shares one
 * stateless factory instance.
 */
package com.td.authenticator.ui.screens.account_detail;

import dagger.internal.Factory;

public final class AccountDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive true returned by provide() is autoboxed to Boolean to satisfy
    // Factory<Boolean>.
    return provide();
  }

  public static AccountDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // The call delegates to the module, so every call returns true.
    return AccountDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AccountDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AccountDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
