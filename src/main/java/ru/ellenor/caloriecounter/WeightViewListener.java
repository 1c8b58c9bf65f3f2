package ru.ellenor.caloriecounter;

/**
 * Лисенер для виджета веса
 */
public interface WeightViewListener
{
    /**
     * Обновился вес
     * @param weight
     */
    public void weightDidChange(int weight);
}
