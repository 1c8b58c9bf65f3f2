/*
 * Callback interface with one method, onPurchase, taking no arguments and returning nothing.
 */
package ru.ellenor.caloriecounter;

public interface PurchaseListener
{
	void onPurchase();
}
