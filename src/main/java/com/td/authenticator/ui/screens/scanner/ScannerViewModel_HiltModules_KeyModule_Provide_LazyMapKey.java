/*
 * Holds the class name used as the KeyModule map key, and keeps the ViewModel type referenced.
 */
package com.td.authenticator.ui.screens.scanner;

public final class ScannerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ScannerViewModel keepFieldType;

  public static String lazyClassKeyName = "com.td.authenticator.ui.screens.scanner.ScannerViewModel";
}
