/*
 * Dagger factory for PinSetupViewModel's Boolean map entry; get and the static provide both
 * forward to KeyModule.provide and so yield true.
 */
package com.td.authenticator.ui.screens.pin;

import dagger.internal.Factory;

public final class PinSetupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PinSetupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Hands out one shared stateless instance.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PinSetupViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The instance is created on first use of this holder, and class initialization makes that
   * thread-safe.
   */
  private static final class InstanceHolder {
    static final PinSetupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PinSetupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
