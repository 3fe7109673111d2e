/*
 * Supplies the class-name key string for PinSetupViewModel's Boolean map entry, and a typed field
 * keeps the class referenced.
 */
package com.td.authenticator.ui.screens.pin;

public final class PinSetupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.td.authenticator.ui.screens.pin.PinSetupViewModel";

  static PinSetupViewModel keepFieldType;
}
