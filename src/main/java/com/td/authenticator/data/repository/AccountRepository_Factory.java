/*
 * Builds AccountRepository objects from an AccountDao and a DataEncryption, each taken from its
 * own provider. create() wraps the two providers in a factory, and newInstance() builds the
 * repository from ready-made values.
 */
package com.td.authenticator.data.repository;

import com.td.authenticator.data.local.dao.AccountDao;
import com.td.authenticator.security.DataEncryption;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccountRepository_Factory implements Factory<AccountRepository> {
  private final Provider<AccountDao> accountDaoProvider;

  private final Provider<DataEncryption> dataEncryptionProvider;

  private AccountRepository_Factory(Provider<AccountDao> accountDaoProvider,
      Provider<DataEncryption> dataEncryptionProvider) {
    this.accountDaoProvider = accountDaoProvider;
    this.dataEncryptionProvider = dataEncryptionProvider;
  }

  @Override
  public AccountRepository get() {
    // Each call to get() asks both providers again and builds a new repository, so whether
    // instances are shared depends on the providers.
    return newInstance(accountDaoProvider.get(), dataEncryptionProvider.get());
  }

  public static AccountRepository_Factory create(Provider<AccountDao> accountDaoProvider,
      Provider<DataEncryption> dataEncryptionProvider) {
    return new AccountRepository_Factory(accountDaoProvider, dataEncryptionProvider);
  }

  public static AccountRepository newInstance(AccountDao accountDao,
      DataEncryption dataEncryption) {
    return new AccountRepository(accountDao, dataEncryption);
  }
}
