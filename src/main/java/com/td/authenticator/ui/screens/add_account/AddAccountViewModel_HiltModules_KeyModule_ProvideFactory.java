/*
 * Dagger factory for AddAccountViewModel's Boolean map entry; get and the static provide both
 * delegate to KeyModule.provide, so each call yields true.
 */
package com.td.authenticator.ui.screens.add_account;

import dagger.internal.Factory;

public final class AddAccountViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AddAccountViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Every call returns the same shared instance, since the factory has no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AddAccountViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The instance is built on first access to this holder, and the JVM's class initialization makes
   * that thread-safe without locking.
   */
  private static final class InstanceHolder {
    static final AddAccountViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AddAccountViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
