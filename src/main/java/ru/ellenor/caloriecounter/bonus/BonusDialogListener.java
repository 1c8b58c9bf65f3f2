package ru.ellenor.caloriecounter.bonus;

/**
 * Слушатель для диалога со скидками
 */
public interface BonusDialogListener
{
    public void onBonusWindowClosed();
}
