/*
 * Sends text to the Android log under the "LOG" tag. prepareWriter builds an appending writer for
 * a file in a Logs folder inside the app's private files directory, named from the current day
 * through onlyDateFormat. dateFormat supplies a full timestamp form.
 */
package ru.ellenor.caloriecounter.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil
{
	public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final DateFormat onlyDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private FileWriter fileWriter;
	private final Context context;

	public LogUtil(Context context)
	{
		this.context = context;
	}

	public void writeToLogFile(String text)
	{
		Log.v("LOG", text);
	}

	private FileWriter prepareWriter() throws Exception
	{
		File logsDir = new File(context.getFilesDir(), "Logs");
		if(!logsDir.exists())
		{
			logsDir.mkdir();
		}

		File logfile = new File(logsDir, "log_" + onlyDateFormat.format(new Date(System.currentTimeMillis())) + ".txt");
		if(!logfile.exists())
		{
			logfile.createNewFile();
		}

		return new FileWriter(logfile, true);
	}
}
