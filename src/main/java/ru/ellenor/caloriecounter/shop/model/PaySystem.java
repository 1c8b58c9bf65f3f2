package ru.ellenor.caloriecounter.shop.model;

import java.util.Locale;

/**
 * Последовательность определения типов сохранена, они в БД хранятся по порядковому номеру,
 * следовательно напортачаешь - данные потеряются.
 */
public enum PaySystem {
    /**
     * The ordinal is also the index into R.array.payments, so append new constants only.
     */
    CARDS,
    BANK,
    CASH_ON_DELIVERY;

    /**
     * CASH_ON_DELIVERY becomes "cash_on_delivery".
     */
    public String toRequestValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
