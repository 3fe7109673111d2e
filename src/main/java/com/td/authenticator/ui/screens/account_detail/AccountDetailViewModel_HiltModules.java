/*
 * Declares two Dagger modules that register AccountDetailViewModel in class-keyed maps. One module
 * maps the class to the view model instance and the other maps it to true.
 */
package com.td.authenticator.ui.screens.account_detail;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AccountDetailViewModel_HiltModules {
  private AccountDetailViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The binding adds the view model, typed as ViewModel, to a map keyed by its class, and that
     * key is resolved lazily.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AccountDetailViewModel.class)
    public abstract ViewModel binds(AccountDetailViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The constant true records that this class has an entry under the same lazy class key.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AccountDetailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
