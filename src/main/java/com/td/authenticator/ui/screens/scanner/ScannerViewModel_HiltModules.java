/*
 * Registers ScannerViewModel in two Dagger maps, both keyed lazily by its class. BindsModule maps
 * the key to the ViewModel instance, and KeyModule maps the same key to a flag.
 */
package com.td.authenticator.ui.screens.scanner;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ScannerViewModel_HiltModules {
  private ScannerViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ScannerViewModel.class)
    public abstract ViewModel binds(ScannerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ScannerViewModel.class)
    public static boolean provide() {
      // The value only marks the key as present.
      return true;
    }
  }
}
