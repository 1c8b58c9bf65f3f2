/*
 * Callback run after a NotifyDialog closes through OK or the back key.
 */
package ru.ellenor.caloriecounter.utils;

public interface NotifyDialogListener
{
	void onNotifyDialogOk();
}
