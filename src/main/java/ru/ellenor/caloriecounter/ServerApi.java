/*
 * Talks to the app's server. It builds form requests to /api/ plus a method name, sends them by
 * POST or GET, and parses the plain-text reply of key=value lines into a Hashtable. request does
 * the blocking work, and requestWithTimeout limits it to five seconds. requestWithWaitDialog runs
 * it in the background behind a progress dialog and maps failures and status=error replies to
 * codes and messages from errorDesc. MD5 and hex helpers produce key-based digests through
 * getSecret, and one lazily created instance is shared.
 */
package ru.ellenor.caloriecounter;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Window;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.Utils;

public class ServerApi  {
	public static final String SERVER_HOST = "calorie-server.example";
	public static final String METHOD_REGISTER = "register";
	public static final String METHOD_INSTALL = "install";
	public static final String METHOD_LOGIN = "login";
	public static final String METHOD_FORGET_PASSWORD = "password";
	public static final String METHOD_PURCHASE = "purchase";
	public static final String METHOD_ADDCOMMENT = "addcomment";
	public static final String METHOD_ADDUSER = "adduser";

	/**
	 * Codes the server sends in its code field, plus ERROR_NOCONNECTION, which is set locally.
	 * Each code is also an index into errorDesc.
	 */
	public static final int ERROR_DUPLICATE = 1;
	public static final int ERROR_AUTHENTICATION = 2;
	public static final int ERROR_SERVER = 3;
	public static final int ERROR_EXPIRED = 4;
	public static final int ERROR_NOCONNECTION = 5;

	/**
	 * Indexed by error code. Index 0 is never used for a reported error because 0 means success,
	 * and callers clamp codes past the end to ERROR_SERVER.
	 */
	public static final int[] errorDesc = {
		R.string.error_server, R.string.error_duplicate_email, R.string.error_authentication, R.string.error_server,
		R.string.error_expired, R.string.error_noconnection };

	public static final int DEFAULT_REQUEST_TIMEOUT = 5;

	public interface ServerApiListener {
		void onCompleted(Hashtable<String, String> result);
		void onError(int errorCode, String errStr);
	}

	private static final String SECRET = "SECRET_PLACEHOLDER";

	private static ServerApi mInstance = null;
	private ServerApi() {
	}

	public static ServerApi getInstance() {
		if(mInstance == null)
			mInstance = new ServerApi();
		return mInstance;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset. Returns null for null input or
	 * when MD5 is unavailable, which orderNumber turns into an exception.
	 */
	public byte[] md5Safe(String src) {
		if(src == null)
			return null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(src.getBytes());
			return md.digest();
		}
		catch(NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	/**
	 * Writes two lowercase hex digits per byte, so a 16-byte MD5 becomes 32 characters. Null gives
	 * an empty string.
	 */
	public String hexDump(byte[] data) {
		if(data == null)
			return "";
		StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; ++i) {
            String h = Integer.toHexString(data[i] & 0xFF);
            while (h.length() < 2)
                h = "0" + h;
            sb.append(h);
        }
        return sb.toString();
	}
	
	public String getSecret(String key) {
		return hexDump(md5Safe(SECRET+key));
	}

	/**
	 * Returns 0 unless status is error. A missing status or code, or a non-numeric code, throws
	 * inside the try and yields ERROR_SERVER.
	 */
	public int checkReplyForError(Hashtable<String, String> reply) {
		try {
			if(reply.get("status").equals("error"))
				return Integer.parseInt(reply.get("code"));
			return 0;
		} catch(Exception e) {
			return ERROR_SERVER;
		}
	}
	
	public void requestWithWaitDialog(final Context context, final String method, final Hashtable<String, String> attrs, final String secret,
			final ServerApiListener listener) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setMessage(context.getString(R.string.loading));
		dialog.show();		
		new AsyncTask<Void, Void, Void>() {
			volatile Hashtable<String, String> result = null;
			volatile int error = 0;
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					// An empty reply counts as a server error. Any exception, including a non-200
					// status, is reported as no connection.
					result = request(method, attrs, secret);
					if(result.size() == 0)
						error = ERROR_SERVER;
				}
				catch(Exception e) {
					error = ERROR_NOCONNECTION;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void v) {
				dialog.dismiss();
				if(listener != null) {
					// Clamps unknown codes so errorDesc is never read past its end.
					if(error >= errorDesc.length)
						error = ERROR_SERVER;
					if(error != 0)
						listener.onError(error, context.getString(errorDesc[error]));
					else {
						// This branch is reached only when the transport succeeded, so result is
						// not null here.
						int ev = checkReplyForError(result);
						if(ev >= errorDesc.length)
							ev = ERROR_SERVER;
						if(ev == 0)
							listener.onCompleted(result);
						else
							listener.onError(ev, context.getString(errorDesc[ev]));
					}
				}
			}
		}.execute();
	}

	/**
	 * Puts the account and the device maker and model in the query string, each URI-encoded.
	 */
	public static String getUploadUrl() {
		return "https://" + SERVER_HOST + "/api/upload" + 
				"?google_id=" + Uri.encode(Protect.getInstance().getAccount()) + 
				"&model=" + Uri.encode(Build.MANUFACTURER + " - " + Build.MODEL);
	}

	/**
	 * Blocks the caller for up to DEFAULT_REQUEST_TIMEOUT seconds. A timeout throws
	 * TimeoutException, and a failure inside request comes out wrapped in ExecutionException.
	 */
	public Hashtable<String, String> requestWithTimeout(final String method, final Hashtable<String, String> attrs, final String secret) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Hashtable<String, String>> future = executor.submit(new Callable<Hashtable<String, String>>() {
			@Override
			public Hashtable<String, String> call() throws Exception {
				return request(method, attrs, secret);
			}
		});
		try {
			return future.get(DEFAULT_REQUEST_TIMEOUT, TimeUnit.SECONDS);
		} finally {
			// Runs in every case, interrupting a request that is still running and stopping this
			// call's one-thread executor.
			future.cancel(true);
			executor.shutdownNow();
		}
	}

	public Hashtable<String, String> request(String method, Hashtable<String, String> attrs, String secret) throws Exception {
        Hashtable<String, String> reply = new Hashtable<String, String>();
        String url = "https://" + SERVER_HOST + "/api/"+method;
        String postString = "";
        boolean first = true;

        // Keys are sent as given and only values are encoded. Hashtable iteration order is
        // unspecified, so parameter order can vary.
        for(Map.Entry<String, String> e : attrs.entrySet()) {
            if(!first)
                postString += "&";
            else
                first = false;
            postString += e.getKey() + "=" + Uri.encode(e.getValue());
        }
        // The secret is sent as the auth parameter.
        if(secret != null)
            postString += "&auth=" + Uri.encode(secret);

        DefaultHttpClient httpClient = new DefaultHttpClient(Utils.getOptimizedHttpParams());
        HttpPost httpPost = new HttpPost(url);

        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        StringEntity postEntity = new StringEntity(postString, "UTF-8");
        httpPost.setEntity(postEntity);

        HttpResponse httpResponse = httpClient.execute(httpPost);
        HttpEntity httpEntity = httpResponse.getEntity();

        if(httpResponse.getStatusLine().getStatusCode() != 200)
            throw new Exception("Wrong status code from server");
        // Получаем ответ от сервера
        String resp = EntityUtils.toString(httpEntity);
        // Each line is split at the first '=', so values may contain '='. Lines without '=' are
        // skipped, and a repeated key keeps its last value. For example, the lines status=error
        // and code=2 give a map that checkReplyForError reads as code 2.
        String[] lines = resp.split("\n");
        for(String line : lines) {
            line = line.trim();
            String[] splitLine = line.split("=", 2);
            if(splitLine.length < 2)
                continue;
            reply.put(splitLine[0].trim(), splitLine[1].trim());
        }
		return reply;
	}

	/**
	 * Works like request but sends the parameters in the query string of a GET instead of a POST
	 * body.
	 */
	public Hashtable<String, String> requestGet(String method, Hashtable<String, String> attrs, String secret) throws Exception {
		Hashtable<String, String> reply = new Hashtable<String, String>();
		String url = "https://" + SERVER_HOST + "/api/"+method+"?";
		String getString = "";
		boolean first = true;

		for(Map.Entry<String, String> e : attrs.entrySet()) {
			if(!first)
				getString += "&";
			else
				first = false;
			getString += e.getKey() + "=" + Uri.encode(e.getValue());
		}
		if(secret != null)
			getString += "&auth=" + Uri.encode(secret);
		url += getString;

		DefaultHttpClient httpclient = new DefaultHttpClient(Utils.getOptimizedHttpParams());
		HttpGet httpGet = new HttpGet(url);

		HttpResponse httpResponse = httpclient.execute(httpGet);
		HttpEntity httpEntity = httpResponse.getEntity();

		if(httpResponse.getStatusLine().getStatusCode() != 200)
			throw new Exception("Wrong status code from server");
		// Получаем ответ от сервера
		String resp = EntityUtils.toString(httpEntity);
		String[] lines = resp.split("\n");
		for(String line : lines) {
			line = line.trim();
			String[] splitLine = line.split("=", 2);
			if(splitLine.length < 2)
				continue;
			reply.put(splitLine[0].trim(), splitLine[1].trim());
		}
		return reply;
	}
}
