/*
 * Dagger factory for PinVerifyViewModel's Boolean map entry; get and the static provide both
 * forward to KeyModule.provide and so yield true.
 */
package com.td.authenticator.ui.screens.pin;

import dagger.internal.Factory;

public final class PinVerifyViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PinVerifyViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Hands out one shared stateless instance.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PinVerifyViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The instance is created on first use of this holder, and class initialization makes that
   * thread-safe.
   */
  private static final class InstanceHolder {
    static final PinVerifyViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PinVerifyViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
