/*
 * Supplies the class-name key string for HomeViewModel's Boolean map entry, and a typed field
 * keeps the class referenced.
 */
package com.td.authenticator.ui.screens.home;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.td.authenticator.ui.screens.home.HomeViewModel";

  static HomeViewModel keepFieldType;
}
