package ru.ellenor.caloriecounter.utils;

import android.content.Context;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Units;

/**
 * Converts between the stored metric values and the units the user chose (setting "units").
 * Conversions are pure factors, so callers may pass kilograms or grams alike.
 */
public class Convertor
{
	private static final float POUNDS_IN_KG = 2.20462f;
	private static final float CM_IN_INCH = 2.54f;

	public static class NMHeight
	{
		public int ft;
		public int in;
	}

	private static boolean isImperial()
	{
		return SettingsRecord.getIntValue("units", Units.METRIC) == Units.POUNDS_FEETS;
	}

	public static float KgToWeight(float kg)
	{
		return isImperial() ? kg * POUNDS_IN_KG : kg;
	}

	public static float WeightToKg(float weight)
	{
		return isImperial() ? weight / POUNDS_IN_KG : weight;
	}

	public static String weightUnit(Context context)
	{
		return context.getString(isImperial() ? R.string.utils_unit_lb : R.string.utils_unit_kg);
	}

	public static String measureUnit(Context context)
	{
		return context.getString(isImperial() ? R.string.utils_unit_in : R.string.utils_unit_cm);
	}

	public static float CmToMeasures(float cm)
	{
		return isImperial() ? cm / CM_IN_INCH : cm;
	}

	public static float MeasuresToCm(float value)
	{
		return isImperial() ? value * CM_IN_INCH : value;
	}

	public static float CmToIn(float cm)
	{
		return cm / CM_IN_INCH;
	}

	/**
	 * Whole feet and the remaining inches, rounded to the nearest inch.
	 */
	public static NMHeight CmToFt(int cm)
	{
		int inches = Math.round(cm / CM_IN_INCH);
		NMHeight height = new NMHeight();
		height.ft = inches / 12;
		height.in = inches % 12;
		return height;
	}

	public static float FtToCm(int ft, int in)
	{
		return (ft * 12 + in) * CM_IN_INCH;
	}
}
