/*
 * Supplies the class-name key string for AddAccountViewModel's Boolean map entry, with a typed
 * field keeping the class referenced.
 */
package com.td.authenticator.ui.screens.add_account;

public final class AddAccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.td.authenticator.ui.screens.add_account.AddAccountViewModel";

  static AddAccountViewModel keepFieldType;
}
