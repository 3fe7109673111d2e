/*
 * Registers PinSetupViewModel with Dagger under one class key in two maps: BindsModule adds the
 * injected instance as a ViewModel entry, and KeyModule adds a constant true to a Boolean map for
 * the same key.
 */
package com.td.authenticator.ui.screens.pin;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PinSetupViewModel_HiltModules {
  private PinSetupViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PinSetupViewModel.class)
    public abstract ViewModel binds(PinSetupViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PinSetupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
