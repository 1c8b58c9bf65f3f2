/*
 * Sends a title and one file to a URL as a multipart/form-data POST over HttpURLConnection. The
 * parts are written by hand around a fixed boundary, and the file bytes are streamed in 8 KB
 * chunks. Any exception or any status other than 200 gives false. The input stream is always
 * closed.
 */
package ru.ellenor.caloriecounter.utils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one file as a multipart/form-data POST: a "title" field, then the file under the given
 * field name.
 */
public class FileUploader
{
	/**
	 * The same value goes in the Content-Type header and in every part delimiter, so the two must
	 * stay identical.
	 */
	private static final String BOUNDARY = "----FileUploaderBoundary7d93b1";

	private String mUrl;
	private String mField;
	private String mTitle;

	public FileUploader(String url, String field, String title)
	{
		mUrl = url;
		mField = field;
		mTitle = title;
	}

	/**
	 * Sends the stream and closes it. True when the server answers 200.
	 */
	public boolean send(InputStream in, String fileName)
	{
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setDoOutput(true);
			// Connecting may take up to 20 s. Each read of the response may wait up to 60 s.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"title\"\r\n\r\n").getBytes("UTF-8"));
			out.write(mTitle.getBytes("UTF-8"));
			// The leading CRLF ends the title part before the file part's delimiter starts.
			out.write(("\r\n--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + mField + "\"; filename=\"" + fileName + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));

			byte[] buffer = new byte[8192];
			int length;

			while((length = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, length);
			}

			// The trailing "--" marks the last delimiter, which closes the whole body.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();

			// The request is completed here. Other success codes such as 201 still give false.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch(Exception e)
		{
			// A malformed URL, an I/O error or a timeout all end here as false.
			return false;
		}
		finally
		{
			// The stream is closed in every path, so callers must not read it afterwards.
			Utils.closeQuietly(in);

			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
