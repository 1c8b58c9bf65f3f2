/*
 * Decodes a bitmap from an asset or a stream, shrunk by a power-of-two sample size so its larger
 * side stays near the screen's larger side. The stream is buffered whole, because it is decoded
 * twice: once for bounds, once for pixels. I/O errors and out-of-memory both give null.
 */
package ru.ellenor.caloriecounter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps scaled down to about the screen size. Any failure, out of memory included,
 * gives null.
 */
public class ImageLoader
{
	public static Bitmap getBitmapFromAsset(Context context, String fileName)
	{
		InputStream in = null;

		try
		{
			in = context.getAssets().open(fileName);
			// getBitmapFromStream does not close the stream; the finally block here does.
			return getBitmapFromStream(context, in);
		}
		catch(IOException e)
		{
			return null;
		}
		finally
		{
			Utils.closeQuietly(in);
		}
	}

	public static Bitmap getBitmapFromStream(Context context, InputStream in)
	{
		try
		{
			// Buffered into memory because a stream cannot be read a second time for the real
			// decode.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int length;

			while((length = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, length);
			}

			byte[] data = out.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
			int sampleSize = 1;

			// Doubles while the halved side would still reach the screen size. Example: a 4000 px
			// image on a 1920 px screen gives 2, since 4000/2=2000 ≥ 1920 but 4000/4=1000 < 1920.
			while(Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize)
			{
				sampleSize *= 2;
			}

			// New options so inJustDecodeBounds is false again for the real decode.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			// BitmapFactory returns null when the bytes are not a decodable image.
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		catch(IOException e)
		{
			return null;
		}
		catch(OutOfMemoryError e)
		{
			return null;
		}
	}
}
