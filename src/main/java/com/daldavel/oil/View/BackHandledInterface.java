/*
 * Lets an activity be told which BackHandledFragment is currently selected.
 */
package com.daldavel.oil.View;

public interface BackHandledInterface {

	public void setSelectedFragment(BackHandledFragment selectedFragment);
}
