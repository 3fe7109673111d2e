/*
 * Constructs RealAccountStatusRepository with its no-argument constructor, and shares one
 * stateless factory through a holder class.
 */
package com.td.authenticator.network;

import dagger.internal.Factory;

public final class RealAccountStatusRepository_Factory implements Factory<RealAccountStatusRepository> {
  @Override
  public RealAccountStatusRepository get() {
    return newInstance();
  }

  public static RealAccountStatusRepository_Factory create() {
    // The holder class delays building the factory until this first call and makes that creation
    // thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static RealAccountStatusRepository newInstance() {
    return new RealAccountStatusRepository();
  }

  private static final class InstanceHolder {
    static final RealAccountStatusRepository_Factory INSTANCE = new RealAccountStatusRepository_Factory();
  }
}
