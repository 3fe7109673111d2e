package com.td.authenticator.ui.screens.account_detail;

/**
 * Holds the class name used as the lazy map key for the ViewModel binding.
 */
public final class AccountDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AccountDetailViewModel keepFieldType;

  /**
   * Must equal the view model's fully qualified name, or the map lookup misses.
   */
  public static String lazyClassKeyName = "com.td.authenticator.ui.screens.account_detail.AccountDetailViewModel";
}
