/*
 * Gives HomeViewModel's map key as its fully qualified class-name string, and a typed field keeps
 * the class referenced.
 */
package com.td.authenticator.ui.screens.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.td.authenticator.ui.screens.home.HomeViewModel";

  static HomeViewModel keepFieldType;
}
