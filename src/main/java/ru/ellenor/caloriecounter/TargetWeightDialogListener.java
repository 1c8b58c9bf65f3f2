/*
 * Callback for a weight dialog: the confirmed whole-number weight, or cancellation.
 */
package ru.ellenor.caloriecounter;

public interface TargetWeightDialogListener {
	public void onWeightOk(int weight);
	public void onWeightCancel();
}
