/*
 * Registers AddAccountViewModel with Dagger through two map contributions under the same class
 * key: BindsModule adds the injected instance to a ViewModel map, and KeyModule adds a constant
 * true to a Boolean map, so both maps carry an entry for this class.
 */
package com.td.authenticator.ui.screens.add_account;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AddAccountViewModel_HiltModules {
  private AddAccountViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AddAccountViewModel.class)
    public abstract ViewModel binds(AddAccountViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AddAccountViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
