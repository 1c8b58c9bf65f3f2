package ru.ellenor.caloriecounter.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app's language is kept in SharedPreferences, not in the database, because History reads it
 * while it creates the database.
 */
public class LanguageUtils
{
	private static final String KEY_LANGUAGE = "language";

	/**
	 * Two-letter code, or null while the user has not chosen one.
	 */
	public static String getLanguage(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANGUAGE, null);
	}

	public static void setLanguage(String language, Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LANGUAGE, language).commit();
	}

	/**
	 * Applies the language to the context's resources, keeping the current country. Null does
	 * nothing.
	 */
	public static void setContextLanguage(String language, Context context)
	{
		if(language == null)
		{
			return;
		}

		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = new Locale(language, res.getConfiguration().locale.getCountry());
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
