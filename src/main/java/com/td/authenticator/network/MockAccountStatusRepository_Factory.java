/*
 * Constructs MockAccountStatusRepository with its no-argument constructor, and shares one
 * stateless factory through a holder class.
 */
package com.td.authenticator.network;

import dagger.internal.Factory;

public final class MockAccountStatusRepository_Factory implements Factory<MockAccountStatusRepository> {
  @Override
  public MockAccountStatusRepository get() {
    return newInstance();
  }

  public static MockAccountStatusRepository_Factory create() {
    // The holder class delays building the factory until this first call and makes that creation
    // thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static MockAccountStatusRepository newInstance() {
    return new MockAccountStatusRepository();
  }

  private static final class InstanceHolder {
    static final MockAccountStatusRepository_Factory INSTANCE = new MockAccountStatusRepository_Factory();
  }
}
