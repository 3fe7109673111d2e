/*
 * Gives the AddAccountViewModel map key as a fully qualified class-name string, with a field of
 * that type so the class stays referenced.
 */
package com.td.authenticator.ui.screens.add_account;

public final class AddAccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.td.authenticator.ui.screens.add_account.AddAccountViewModel";

  static AddAccountViewModel keepFieldType;
}
