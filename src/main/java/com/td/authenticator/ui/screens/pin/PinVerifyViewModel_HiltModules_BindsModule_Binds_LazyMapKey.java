/*
 * Gives PinVerifyViewModel's map key as its fully qualified class-name string, and a typed field
 * keeps the class referenced.
 */
package com.td.authenticator.ui.screens.pin;

public final class PinVerifyViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.td.authenticator.ui.screens.pin.PinVerifyViewModel";

  static PinVerifyViewModel keepFieldType;
}
