package ru.ellenor.caloriecounter.shop.model;

import java.util.Locale;

/**
 * Последовательность определения типов сохранена, они в БД хранятся по порядковому номеру,
 * следовательно напортачаешь - данные потеряются.
 */
public enum Delivery {
    /**
     * The ordinal is also the index into R.array.deliveries, so add new constants only at the end.
     */
    COURIER,
    POST,
    SPSRPOST,
    EMSPOST,
    TRANSPORTATION;

    /**
     * EMSPOST becomes "emspost".
     */
    public String toRequestValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
