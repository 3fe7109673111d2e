/*
 * Constructs UnlockStateHolder with no arguments; a single shared factory instance is enough
 * because it holds no state.
 */
package com.td.authenticator.security;

import dagger.internal.Factory;

public final class UnlockStateHolder_Factory implements Factory<UnlockStateHolder> {
  @Override
  public UnlockStateHolder get() {
    return newInstance();
  }

  public static UnlockStateHolder_Factory create() {
    // The holder class builds the factory lazily and only once, the first time this method runs.
    return InstanceHolder.INSTANCE;
  }

  public static UnlockStateHolder newInstance() {
    return new UnlockStateHolder();
  }

  private static final class InstanceHolder {
    static final UnlockStateHolder_Factory INSTANCE = new UnlockStateHolder_Factory();
  }
}
