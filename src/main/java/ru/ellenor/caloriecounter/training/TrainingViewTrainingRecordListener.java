package ru.ellenor.caloriecounter.training;

import ru.ellenor.caloriecounter.model.TrainingRecord;

/**
 * Callbacks raised by a TrainingViewTrainingRecord row and its details dialog. Each one receives
 * the record, not the row.
 */
public interface TrainingViewTrainingRecordListener
{
	void actionRemove(TrainingRecord record);
	void actionUpdate(TrainingRecord record);
}
