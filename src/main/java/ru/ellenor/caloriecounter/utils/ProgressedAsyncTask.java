/*
 * AsyncTask base that shows a non-cancelable loading dialog for the whole run. The framework
 * callbacks are final. They show the dialog and call onBeforeExecute, run executeInBackground,
 * then dismiss the dialog before calling onAfterExecute or onCancel. Subclasses override those
 * hooks instead.
 */
package ru.ellenor.caloriecounter.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import ru.ellenor.caloriecounter.R;

public abstract class ProgressedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private Context context;
	private Handler handler;
	private ProgressDialog progressDialog;
	
	public ProgressedAsyncTask(Context aContext)
	{
		context = aContext;		
		handler = new Handler();
	}

	protected Context getContext()
	{
		return context;
	}

	protected void onBeforeExecute()
	{
	}
	
	@Override
	protected final void onPreExecute()
	{
		progressDialog = ProgressDialog.show(context, null, context.getString(R.string.loading), true, false);
		onBeforeExecute();
	}

	protected void onAfterExecute(Result result)
	{
	}
	

	@Override
	protected final void onPostExecute(Result result)
	{
		progressDialog.dismiss();
		onAfterExecute(result);
	}
	

	@Override
	protected final void onCancelled()
	{
		progressDialog.dismiss();
		onCancel();
	}
	
	protected void onCancel()
	{		
	}

	protected abstract Result executeInBackground(Params... params) throws Exception;

	/**
	 * Any exception from executeInBackground is logged and swallowed. onAfterExecute then gets
	 * null, so a null result covers both a failure and a real null.
	 */
	@Override
	protected final Result doInBackground(Params... params)
	{
		Result result =  null;
		
		try
		{
			result = executeInBackground(params);
			return result;
		}
		catch (Exception e)
		{
			Log.e("ProgressedAsyncTask", "Error executing operation", e);
		}
		return result;		
	}
}
