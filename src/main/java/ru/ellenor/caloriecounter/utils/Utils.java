package ru.ellenor.caloriecounter.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;

/**
 * Small static helpers shared by all screens: analytics, views, plural words, HTTP and text.
 */
public class Utils
{
	public interface Predicate<T>
	{
		boolean evaluate(T object);
	}

	/**
	 * Sends a screen view hit through the application's tracker; without a tracker nothing is sent.
	 */
	public static void trackScreen(Activity activity, String screen)
	{
		Tracker tracker = ((WeightApp) activity.getApplication()).getDefaultTracker();

		if(tracker == null)
		{
			return;
		}

		tracker.setScreenName(screen);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Opens the application's page in the store.
	 */
	public static void rateApp(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));

		try
		{
			activity.startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			// No store on the device.
		}
	}

	/**
	 * Russian plural choice: 1, 21, 31 ... take one; 2-4, 22-24 ... take few; the rest take many.
	 * Only the integer part of the number's text counts ("1290.50" is 1290).
	 */
	public static String getCase(String number, String one, String few, String many)
	{
		long n;

		try
		{
			n = Math.abs(Long.parseLong(number.trim().split("[.,]")[0]));
		}
		catch(Exception e)
		{
			return many;
		}

		if(n % 10 == 1 && n % 100 != 11)
		{
			return one;
		}

		if(n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14))
		{
			return few;
		}

		return many;
	}

	/**
	 * VISIBLE or GONE; a null view is skipped.
	 */
	public static void setVisibility(boolean visible, View view)
	{
		if(view != null)
		{
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public static View inflateUsingConvertView(Context context, View convertView, int layoutId)
	{
		return (convertView != null) ? convertView : View.inflate(context, layoutId, null);
	}

	/**
	 * Adds the child at index (-1 = on top) unless it is already in the parent.
	 */
	public static void safeAddView(final ViewGroup parent, final View child, Activity activity, final int index)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(child.getParent() == parent)
				{
					return;
				}

				if(child.getParent() != null)
				{
					((ViewGroup) child.getParent()).removeView(child);
				}

				parent.addView(child, index);
			}
		});
	}

	/**
	 * Removes the child later on the UI thread, so it is safe inside an animation callback.
	 */
	public static void safeRemoveView(final ViewGroup parent, final View child, Activity activity)
	{
		parent.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(child.getParent() == parent)
				{
					parent.removeView(child);
				}
			}
		});
	}

	/**
	 * Makes the view the frame's only child.
	 */
	public static void setChild(FrameLayout frame, View view)
	{
		frame.removeAllViews();

		if(view.getParent() != null)
		{
			((ViewGroup) view.getParent()).removeView(view);
		}

		frame.addView(view);
	}

	/**
	 * Food icon for a health value: 0 healthy, 1 medium, 2 unhealthy.
	 */
	public static int getHealthResource(int health)
	{
		switch(health)
		{
			case 0:
				return R.drawable.round_green;
			case 1:
				return R.drawable.round_orange;
			default:
				return R.drawable.round_red;
		}
	}

	/**
	 * Time zone offset from UTC in whole hours, now.
	 */
	public static int timezoneOffset()
	{
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
	}

	public static HttpParams getOptimizedHttpParams()
	{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		return params;
	}

	/**
	 * Escapes text to be put inside a JSON string literal; null gives "".
	 */
	public static String JsonEscape(String text)
	{
		if(text == null)
		{
			return "";
		}

		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);

			switch(c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if(c < 0x20)
					{
						sb.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						sb.append(c);
					}
			}
		}

		return sb.toString();
	}

	/**
	 * Writes every non-ASCII char as \\uXXXX.
	 */
	public static String toUnicode(String text)
	{
		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);

			if(c > 0x7F)
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}

		return sb.toString();
	}

	public static String streamToString(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;

		while((length = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, length);
		}

		return out.toString("UTF-8");
	}

	public static void closeQuietly(Closeable closeable)
	{
		try
		{
			if(closeable != null)
			{
				closeable.close();
			}
		}
		catch(IOException e)
		{
			// ignored
		}
	}

	public static <T> List<T> filter(List<T> source, Predicate<T> predicate)
	{
		List<T> result = new ArrayList<T>();

		for(T object : source)
		{
			if(predicate.evaluate(object))
			{
				result.add(object);
			}
		}

		return result;
	}
}
