/*
 * Callback through which a host hands one string to a fragment.
 */
package com.belnero.prod.menuterraneus.dishes;

public interface FragmentCommunicator {
	public void passDataToFragment(String someValue);
}
