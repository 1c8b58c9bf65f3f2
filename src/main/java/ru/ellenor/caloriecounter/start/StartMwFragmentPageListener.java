/*
 * Lets a wizard page switch the host to another page or finish the wizard.
 */
package ru.ellenor.caloriecounter.start;

public interface StartMwFragmentPageListener {
    public void onPage(int number);
    public void onFinish();
}
