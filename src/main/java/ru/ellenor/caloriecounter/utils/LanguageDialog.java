package ru.ellenor.caloriecounter.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

import ru.ellenor.caloriecounter.R;

/**
 * Lists the languages the app offers and reports the chosen code, or null when the dialog is
 * cancelled. Each code also names the database asset db_<code>.db3.
 */
public class LanguageDialog extends Dialog
{
	private static final String[] LANGUAGES = {"en", "ru"};

	private Listener mListener;

	public LanguageDialog(Context context, Listener listener)
	{
		super(context, R.style.DialogTheme);

		mListener = listener;

		setContentView(R.layout.utils_dialog_language);

		// Each language is named in itself, so it can be found whatever the current one is.
		String[] names = new String[LANGUAGES.length];
		for(int i = 0; i < LANGUAGES.length; i++)
		{
			Locale locale = new Locale(LANGUAGES[i]);
			String name = locale.getDisplayLanguage(locale);
			names[i] = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
		}

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dismiss();

				if(mListener != null)
				{
					mListener.onLanguageSelected(LANGUAGES[position]);
				}
			}
		});

		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if(mListener != null)
				{
					mListener.onLanguageSelected(null);
				}
			}
		});
	}

	public interface Listener
	{
		void onLanguageSelected(String language);
	}
}
