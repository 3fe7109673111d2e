/*
 * Holds the class name used as the Binds map key, and keeps the SettingsViewModel type referenced.
 */
package com.td.authenticator.ui.screens.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.td.authenticator.ui.screens.settings.SettingsViewModel";
}
