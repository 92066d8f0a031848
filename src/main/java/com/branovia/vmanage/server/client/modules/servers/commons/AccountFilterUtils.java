/*
 * Singleton that supplies Guava predicates for filtering credentials by scope and by account type.
 */
package com.branovia.vmanage.server.client.modules.servers.commons;

import com.google.common.base.Predicate;
import com.branovia.model.shared.PushAccountType;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CCredentials;

import javax.annotation.Nullable;

public final class AccountFilterUtils {
	
	private static final AccountFilterUtils INSTANCE = new AccountFilterUtils();
	
	private AccountFilterUtils() {}
	
	public static AccountFilterUtils getInstance() {
		return INSTANCE;
	}
	
	public Predicate<? super CCredentials> filterByAccountScope() {
		return new Predicate<CCredentials>() {

			@Override
			public boolean apply(@Nullable CCredentials input) {
				// Null input is rejected; users allowed to assign global accounts see every scope,
				// and all others see only PERSONAL ones.
				return input != null && (Permissions.canAssignGlobalAccounts() ||
						CCredentials.AccountScope.PERSONAL.equals(input.getAccountScope()));
			}
		};
	}
	
	
	public Predicate<? super CCredentials> filterByAccountType(final PushAccountType[] vmsAccountTypes) {
		return new Predicate<CCredentials>() {

			@Override
			public boolean apply(@Nullable CCredentials input) {
				// A null type array rejects everything, and so does an empty one.
				return input != null && vmsAccountTypes != null &&
						contains(vmsAccountTypes, input.getAccountType());
			}
		};
	}
	
	private static <E extends Enum<?>> boolean contains(final E[] array, final E v) {
	    // Compares by identity, which is enough for enum constants; a null account type matches
	    // only if the array holds a null.
	    for (final E e : array)
	        if (e == v)
	            return true;
	
	    return false;
	}

}
