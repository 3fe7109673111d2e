package com.td.authenticator.ui.screens.account_detail;

/**
 * Holds the class name used as the lazy map key for the ViewModel key binding.
 */
public final class AccountDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AccountDetailViewModel keepFieldType;

  /**
   * Must match the string in the binds key class so both maps use one key.
   */
  public static String lazyClassKeyName = "com.td.authenticator.ui.screens.account_detail.AccountDetailViewModel";
}
