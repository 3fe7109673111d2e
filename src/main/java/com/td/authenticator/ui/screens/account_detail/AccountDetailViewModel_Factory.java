/*
 * Builds AccountDetailViewModel from a SavedStateHandle, an AccountRepository and an
 * AccountStatusDataSource. The factory keeps one provider per dependency; get() reads all three in
 * constructor order and passes them to newInstance().
 */
package com.td.authenticator.ui.screens.account_detail;

import androidx.lifecycle.SavedStateHandle;

import com.td.authenticator.data.repository.AccountRepository;
import com.td.authenticator.network.AccountStatusDataSource;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccountDetailViewModel_Factory implements Factory<AccountDetailViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  /**
   * The field name says repository, but the type it provides is AccountStatusDataSource.
   */
  private final Provider<AccountStatusDataSource> statusRepositoryProvider;

  private AccountDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AccountStatusDataSource> statusRepositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.statusRepositoryProvider = statusRepositoryProvider;
  }

  @Override
  public AccountDetailViewModel get() {
    // The providers are read in the order handle, repository, data source, and each call builds a
    // new view model.
    return newInstance(savedStateHandleProvider.get(), accountRepositoryProvider.get(), statusRepositoryProvider.get());
  }

  public static AccountDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AccountStatusDataSource> statusRepositoryProvider) {
    return new AccountDetailViewModel_Factory(savedStateHandleProvider, accountRepositoryProvider, statusRepositoryProvider);
  }

  public static AccountDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      AccountRepository accountRepository, AccountStatusDataSource statusRepository) {
    // The argument order must match the view model constructor exactly, because the two service
    // arguments have different types and are not interchangeable.
    return new AccountDetailViewModel(savedStateHandle, accountRepository, statusRepository);
  }
}
