/*
 * Keeps local SQLite tables in step with a remote sync server, exchanging JSON over HTTPS POST,
 * and also sends account requests (register, login, password, profile update, reset). A lazily
 * created singleton holds table handlers keyed by table name. A full pass (doSync, started by the
 * ten-minute run loop or by requestSyncAll) walks the tables in the order set by setSyncOrder. For
 * each table it downloads server actions newer than that table's stored sync time, writes them
 * into rows, then uploads rows marked synchronized = 0. Sync times persist per table in default
 * SharedPreferences, and listener events travel through the Handler built in init, so init and
 * setSyncOrder must run before any pass.
 */
package ru.ellenor.caloriecounter.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.OnlineSearch;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DayInfo;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.Utils;

/**
 * Its run method is the periodic background loop; a single pass can also be started on demand from
 * requestSyncAll or requestSync.
 */
public class SyncEngine implements Runnable
{
	/**
	 * Handler message codes, dispatched to listener callbacks by the switch in init.
	 */
	private static final int MSG_PENDING = 0;
	private static final int MSG_PROGRESS_REQUIRED = 1;
	private static final int MSG_SYNC_ERROR = 2;
	private static final int MSG_COMPLETED = 3;
	private static final int MSG_CANCELABLE_PROGRESS_REQUIRED = 4;

	/**
	 * Created on first getInstance call; the check and assignment take no lock.
	 */
	private static SyncEngine mInstance;
	private static final String SYNC_HOST = "sync.counter.example";

	/**
	 * Error codes shared with the server; getLocalizedMessage turns them into local strings.
	 */
	public static final int ERROR_USERNAME_INVALID = 1;
	public static final int ERROR_PASSWORD_INVALID = 2;
	public static final int ERROR_ALREADY_EXISTS = 3;
	public static final int ERROR_RECORD_NOT_FOUND = 4;
	public static final int ERROR_MODEL_NOT_VALIDATED = 5;

	/**
	 * Callbacks arrive through the Handler created in init, so they run on the thread that called
	 * init.
	 */
	public interface SyncListener
	{
		public void syncPending();
		public void syncProgressRequired(boolean cancelable);
		public void syncError(String errorDescription);
		public void syncCompleted();
	}

	/**
	 * Volatile because worker threads and the calling thread both read and write them. mNeedSync
	 * gates every request, and mSyncing makes requests that arrive during a running pass return at
	 * once.
	 */
	private volatile boolean mRunning = true;
	private volatile boolean mNeedSync = false;
	private volatile boolean mSyncing = false;
	private volatile boolean mSyncingAll = false;
	/**
	 * Seconds; minimum gap between two non-forced requestSyncAll passes.
	 */
	private final int mSyncPeriod = 600;

	/**
	 * Concurrent map, so register and unregister can run while a worker thread iterates its keys.
	 */
	private volatile Map<String, SyncRecord> mSyncTables = new ConcurrentHashMap<String, SyncRecord>();

	/**
	 * Every name must be registered: an unknown name makes mSyncTables.get return null, the pass
	 * throws inside its try, and that table is counted as one error.
	 */
	private String[] mSyncOrder;

	private Context mContext;
	private SyncListener mListener;
	private Handler mHandler;

	/**
	 * Prefix of the per-table preference key, e.g. table "settings" is stored under
	 * "last_sync_time_settings".
	 */
	private String KEY_SYNC_TIME = "last_sync_time";
	/**
	 * Progress is announced only after this delay; a pass that ends sooner removes the pending
	 * message, so no progress is shown.
	 */
	private final int mMinProgressTime = 5; //sec
	/**
	 * Kept in memory only; starting in 1980 lets the first non-forced requestSyncAll pass the
	 * period check.
	 */
	private Date mLastSyncTime;

	/**
	 * Filled during a pass as day index → a timestamp from that day, so several changed records on
	 * one day cause only one DayInfo refresh.
	 */
	private HashMap<Integer, Date> mAffectedFoodDates;
	private HashMap<Integer, Date> mAffectedTrainingDates;

	private SyncEngine()
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 1980);
		mLastSyncTime = c.getTime();
	}

	public static SyncEngine getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new SyncEngine();
		}
		return mInstance;
	}

	/**
	 * Returns null for any code not listed, which lets throwError fall back to the server's own
	 * text.
	 */
	public String getLocalizedMessage(Context context, int sCode)
	{
		switch (sCode)
		{
			case ERROR_USERNAME_INVALID:
				return context.getString(R.string.error_username_invalid);
			case ERROR_PASSWORD_INVALID:
				return context.getString(R.string.error_password_invalid);
			case ERROR_ALREADY_EXISTS:
				return context.getString(R.string.error_already_exists);
			case ERROR_RECORD_NOT_FOUND:
				return context.getString(R.string.error_record_not_found);
			case ERROR_MODEL_NOT_VALIDATED:
				return context.getString(R.string.error_not_validated);
		}
		return null;
	}

	/**
	 * new Handler() binds to the Looper of the calling thread, so this must be called on a thread
	 * that has one. Messages are dropped while the listener is null.
	 */
	public void init(Context context, SyncListener listener)
	{
		mContext = context;
		mListener = listener;
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(mListener == null) return;
				switch (msg.what)
				{
					case MSG_CANCELABLE_PROGRESS_REQUIRED:
						mListener.syncProgressRequired(true);
						break;
					case MSG_PROGRESS_REQUIRED:
						mListener.syncProgressRequired(false);
						break;
					case MSG_PENDING:
						mListener.syncPending();
						break;
					case MSG_COMPLETED:
						mListener.syncCompleted();
						break;
					case MSG_SYNC_ERROR:
						// The text arrives under the "message" key set by sendError.
						Bundle b = msg.getData();
						mListener.syncError(b.getString("message"));
						break;
				}
			}
		};
	}

	public boolean isSyncingAll()
	{
		return mSyncingAll;
	}

	public boolean isSyncing()
	{
		return mSyncing;
	}

	/**
	 * Keyed by tableName, so a second record with the same name replaces the first.
	 */
	public void register(SyncRecord record)
	{
		mSyncTables.put(record.tableName(), record);
	}

	public void unregister(SyncRecord record)
	{
		mSyncTables.remove(record.tableName());
	}

	public void setSyncState(boolean state)
	{
		mNeedSync = state;
	}

	public void setRunState(boolean b)
	{
		mRunning = b;
	}

	public void setSyncOrder(String[] order)
	{
		mSyncOrder = order;
	}

	/**
	 * Non-forced example: last start 12:00:00, now 12:05:00 gives c = 11:55:00, which is before
	 * the last start, so it returns; at 12:10:01 c = 12:00:01 and the pass starts.
	 */
	public void requestSyncAll(boolean bForce)
	{
		if (!mNeedSync || mSyncing) return;

		if(!bForce)
		{
			Calendar c = Calendar.getInstance();
			c.add(Calendar.SECOND, -mSyncPeriod);
			if (c.getTime().before(mLastSyncTime))
				return;
		}

		// Stored before the thread starts, so a second non-forced call within the period is turned
		// away even while this pass is still running.
		mLastSyncTime = Calendar.getInstance().getTime();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doSync();
			}
		}).start();
	}

	public void requestSync(String tableName)
	{
		requestSync(tableName, null);
	}

	/**
	 * mSyncing is set on the calling thread, so concurrent requests return early. tableName1 must
	 * be non-null, because equals is called on it.
	 */
	public void requestSync(final String tableName1, final String tableName2)
	{
		if (!mNeedSync || mSyncing) return;

		mSyncing = true;

		// A sync that names "settings" runs silently: no progress, completion or error messages.
		if(mHandler != null && !tableName1.equals("settings") && (tableName2 == null || !tableName2.equals("settings")))
		{
			mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_CANCELABLE_PROGRESS_REQUIRED), mMinProgressTime * 1000);
		}

		new Thread(new Runnable()
		{
			int errorCount = 0;
			public void run()
			{
				errorCount = 0;
				// Checks every registered table against both names; a null tableName2 never
				// matches.
				for(String record : mSyncTables.keySet())
				{
					final SyncRecord table = mSyncTables.get(record);

					if(table.tableName().equals(tableName1) || table.tableName().equals(tableName2))
					{
						try
						{
							// Seconds since the table last synced; a table never synced has stored
							// 0, so the age equals the current epoch seconds.
							int diff = (int)(System.currentTimeMillis() / 1000)
									- getSyncTime(table.tableName());
							syncTable(table, diff);
							// Saved only after success, so a failed table asks for the same range
							// again next time.
							setSyncTime(table.tableName(), (int)(System.currentTimeMillis() / 1000));
						}
						catch(Exception e)
						{
							if(!table.tableName().equals("settings"))
								errorCount++;
						}
					}
				}

				// Cleared before the listener is told, so a new request can begin from the
				// completion callback.
				mSyncing = false;

				if(mHandler != null && !tableName1.equals("settings") && (tableName2 == null || !tableName2.equals("settings")))
				{
					mHandler.removeMessages(MSG_CANCELABLE_PROGRESS_REQUIRED);
					if (errorCount == 0)
						mHandler.sendEmptyMessage(MSG_COMPLETED);
					else
						sendError(mHandler, mContext.getString(R.string.unsync_entities, errorCount));
				}
			}
		}).start();
	}

	/**
	 * Wraps the text in a Bundle under "message", which handleMessage reads for MSG_SYNC_ERROR.
	 */
	private void sendError(Handler handler, String message)
	{
		Message msg = mHandler.obtainMessage(MSG_SYNC_ERROR);
		Bundle b = new Bundle();
		b.putString("message", message);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Runs one full pass, then sleeps ten minutes. setRunState(false) ends the loop only after the
	 * current sleep, and an interrupt is swallowed and the loop goes on.
	 */
	@Override
	public void run()
	{
		while(mRunning)
		{
			if(mNeedSync && !mSyncing)
			{
				doSync();
			}

			try
			{
				Thread.sleep(10 * 60 * 1000);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Epoch seconds of the table's last successful sync, or 0 if it never synced.
	 */
	private int getSyncTime(String key)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs.getInt(KEY_SYNC_TIME + "_" + key, 0);
	}

	private void setSyncTime(String key, int time)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.edit().putInt(KEY_SYNC_TIME + "_" + key, time).commit();
	}

	/**
	 * synchronized, so passes started by the run loop and by requestSyncAll cannot overlap. Needs
	 * mHandler from init and mSyncOrder from setSyncOrder.
	 */
	private synchronized void doSync()
	{
		mSyncing = true;
		mSyncingAll = true;

		int diff = 0;
		int time = (int)(System.currentTimeMillis() / 1000);
		int errorsCount = 0;
		int foodsCount = 0;
		int trainingsCount = 0;
		int totalAffected = 0;
		int dishItemsAffected = 0;

		mHandler.sendEmptyMessage(MSG_PENDING);
		mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_PROGRESS_REQUIRED), mMinProgressTime * 1000);
		// New maps for each pass; syncTable fills them through extractDateToMap.
		mAffectedFoodDates = new HashMap<Integer, Date>();
		mAffectedTrainingDates = new HashMap<Integer, Date>();

		// A failing table only raises errorsCount, and later tables in the order still sync.
		for (int i = 0; i < mSyncOrder.length; i++)
		{
			SyncRecord table = mSyncTables.get(mSyncOrder[i]);
			try
			{
				diff = time - getSyncTime(table.tableName());
				int ret = syncTable(table, diff);
				totalAffected += ret;

				// Counts for these tables decide which follow-up reloads run after the loop.
				if(mSyncOrder[i].equals(Food.getTableName()))
					foodsCount = ret;

				if(mSyncOrder[i].equals(Training.getTableName()))
					trainingsCount = ret;

				if(mSyncOrder[i].equals(DishRecordItem.getTableName()))
					dishItemsAffected = ret;

				setSyncTime(table.tableName(), (int)(System.currentTimeMillis() / 1000));
			}
			catch (Exception e)
			{
				errorsCount++;
			}
		}

		// Follow-up steps run only when the matching table wrote at least one record during this
		// pass.
		if(dishItemsAffected > 0)
			OnlineSearch.getInstance().loadMissingFoods(mContext);

		if(foodsCount > 0)
			Configuration.getInstance().reloadFoods();

		if(trainingsCount > 0)
			Configuration.getInstance().reloadTrainings();

		if(totalAffected > 0)
			History.getInstance().updateUserTimestamp();

		// Recomputes day info once for each day touched by changed dish or training records.
		refreshDayInfoFoods(mAffectedFoodDates);
		refreshDayInfoTrainings(mAffectedTrainingDates);

		mSyncing = false;
		mSyncingAll = false;
		mHandler.removeMessages(MSG_PROGRESS_REQUIRED);
		if (errorsCount == 0)
			mHandler.sendEmptyMessage(MSG_COMPLETED);
		else
			sendError(mHandler, mContext.getString(R.string.unsync_entities, errorsCount));
	}

	/**
	 * Downloads actions, applies them, then uploads local changes. Throws SyncException before any
	 * network call when credentials are missing. A failing single action is skipped, but failures
	 * in requestGet or uploadUnsync propagate, so the caller counts the table as failed and keeps
	 * its old sync time. Returns the number of written records; settings records are written but
	 * not counted.
	 */
	private int syncTable(SyncRecord table, long updateAge) throws Exception
	{
		AuthData auth = new AuthData();

		auth.login = SettingsRecord.getValue("sync_username", null);
		auth.password = SettingsRecord.getValue("sync_password", null);

		if (auth.login == null || auth.password == null)
			throw new SyncException(ERROR_USERNAME_INVALID, getLocalizedMessage(mContext, ERROR_USERNAME_INVALID));

		ArrayList<SyncAction> actions = requestGet(auth, table.tableName(), updateAge);

		int ret = 0;
		for (int i = 0; i < actions.size(); i++)
		{
			try
			{
				if (table.tableName().equals("settings"))
					syncSettingsRecord(table, actions.get(i));
				else
				{
					int err = syncRecord(table, actions.get(i));
					ret += err;

					// Only records that were actually written add their day to the map.
					if(err > 0 && table.tableName().equals(DishRecord.getTableName()))
						extractDateToMap(actions.get(i), mAffectedFoodDates);

					if(err > 0 && table.tableName().equals(TrainingRecord.getTableName()))
						extractDateToMap(actions.get(i), mAffectedTrainingDates);
				}
			}
			catch (Exception e)
			{
				continue;
			}
		}
		uploadUnsync(auth, table);
		return ret;
	}

	/**
	 * Day index example with a +3 h offset (10,800,000 ms): timestamp 82,800,000 (23:00 UTC, day
	 * 0) + 10,800,000 = 93,600,000, divided by 86,400,000 gives index 1, the next local day. A
	 * missing or non-numeric timestamp makes parseLong throw, and the record is skipped.
	 */
	private void extractDateToMap(SyncAction action, HashMap<Integer, Date> map)
	{
		String timestampString = action.data.get("timestamp");
		long timestamp;

		long utcOffset = Utils.timezoneOffset() * 3600000L;
		try
		{
			timestamp = Long.parseLong(timestampString);
		}
		catch (Exception e)
		{
			return;
		}
		int index = (int) ((timestamp + utcOffset) / 86400000L);
		Date d = new Date(timestamp);
		map.put(index, d);
	}

	private void refreshDayInfoFoods(HashMap<Integer, Date> dates)
	{
		for(Date d: dates.values())
			DayInfo.updateAfterChangingFood(d, true);
	}

	private void refreshDayInfoTrainings(HashMap<Integer, Date> dates)
	{
		for(Date d: dates.values())
			DayInfo.updateAfterChangingTraining(d, true);
	}

	/**
	 * Applies one server action to the row with the same _id. action.age is seconds ago, so
	 * last_update is stored as now minus age in epoch seconds. Returns 0 when the existing row's
	 * handler says to ignore the server data or the write fails, and 1 otherwise.
	 */
	public int syncRecord(SyncRecord table, SyncAction action)
	{
		SQLiteDatabase db = History.getInstance().getDatabase();
		Cursor c = db.query(table.tableName(), null, "_id = ?", new String[] { "" + action.id }, null, null, null);
		long age = System.currentTimeMillis() / 1000L - action.age;
		int lastUpdate = (int) age;

		if (c.moveToFirst() && table.ignoreServerData(c, action))
		{
			c.close();
			return 0;
		}
		c.close();

		ContentValues v = new ContentValues();
		v.put("new", 0);
		v.put("last_update", lastUpdate);
		v.put("synchronized", 1);
		v.put("_id", action.id);

		if (action.action.equals("delete"))
		{
			v.put("deleted", 1);
			for (int i = 0; i < table.syncColumns().length; i++)
			{
				v.put(table.syncColumns()[i], 0);
			}
		}
		else
		{
			v.put("deleted", 0);
			// Only keys that are sync columns are copied; any other key from the server is
			// dropped.
			Enumeration<String> keys = action.data.keys();
			while (keys.hasMoreElements())
			{
				String key = keys.nextElement();
				for (int i = 0; i < table.syncColumns().length; i++)
				{
					if (table.syncColumns()[i].equals(key))
					{
						v.put(key, action.data.get(key));
						break;
					}
				}
			}
		}

		// replace inserts or overwrites by primary key and returns -1 on failure. Because the row
		// is written with new = 0 and synchronized = 1, uploadUnsync does not send it back.
		long res = History.getInstance().getDatabase().replace(table.tableName(), null, v);
		return res == -1 ? 0 : 1;
	}

	/**
	 * Like syncRecord, but the row is matched by its name column, name is always copied, _id is
	 * not set, and delete actions are written as ordinary rows.
	 */
	public int syncSettingsRecord(SyncRecord table, SyncAction action)
	{
		SQLiteDatabase db = History.getInstance().getDatabase();
		Cursor c = db.query(table.tableName(), null, "name = ?", new String[] { "" + action.data.get("name") }, null, null, null);
		long age = System.currentTimeMillis() / 1000L - action.age;
		int lastUpdate = (int) age;

		if (c.moveToFirst() && table.ignoreServerData(c, action))
		{
			c.close();
			return 0;
		}
		c.close();

		ContentValues v = new ContentValues();
		v.put("new", 0);
		v.put("last_update", lastUpdate);
		v.put("synchronized", 1);
		v.put("deleted", 0);

		Enumeration<String> keys = action.data.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			if (key.equals("name"))
			{
				v.put(key, action.data.get(key));
				continue;
			}
			for (int i = 0; i < table.syncColumns().length; i++)
			{
				if (table.syncColumns()[i].equals(key))
				{
					v.put(key, action.data.get(key));
					break;
				}
			}
		}

		long res = History.getInstance().getDatabase().replace(table.tableName(), null, v);
		return res == -1 ? 0 : 1;
	}

	/**
	 * Sends each row with synchronized = 0. A deleted row goes as "delete" without data; otherwise
	 * it goes as "insert" when new = 1, else as "update", with every sync column read as a string.
	 * age is seconds since last_update.
	 */
	public void uploadUnsync(AuthData auth, SyncRecord table) throws Exception
	{
		SQLiteDatabase db = History.getInstance().getDatabase();
		Cursor c = db.query(table.tableName(), null,
				"synchronized = 0", null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			SyncAction action = new SyncAction();
			action.age = (int) (System.currentTimeMillis() / 1000L - c.getLong(c.getColumnIndex("last_update")));
			action.id = c.getLong(c.getColumnIndex("_id"));
			action.table = table.tableName();
			if (c.getInt(c.getColumnIndex("deleted")) == 1)
				action.action = "delete";
			else
			{
				int isNewRecord = c.getInt(c.getColumnIndex("new"));
				if (isNewRecord == 1)
					action.action = "insert";
				else
					action.action = "update";
				for (int i = 0; i < table.syncColumns().length; i++)
					action.data.put(table.syncColumns()[i], c.getString(c.getColumnIndex(table.syncColumns()[i])));
			}

			try
			{
				requestPut(auth, action);
			}
			catch (ConflictException e)
			{
				// put data to the server again but at this time with action update
				action.action = "update";
				requestPut(auth, action);
			}
			catch (SyncException e)
			{
				if (action.action.equals("update") && e.code == SyncEngine.ERROR_RECORD_NOT_FOUND)
				{
					// nothing exists on the server. Try to perform insert on the server again
					action.action = "insert";
					requestPut(auth, action);
				}
				else
				{
					Log.d("SyncEngine", "SyncException: " + e.getMessage());
					// A RECORD_NOT_FOUND for a delete or insert falls through, so the row is
					// marked synchronized and not sent again.
					if (e.code != SyncEngine.ERROR_RECORD_NOT_FOUND)
					{
						// refused by the server: the row stays unsynchronized and is sent again by the next sync
						c.moveToNext();
						continue;
					}
				}
			}
			catch (Exception e)
			{
				Log.d("SyncEngine", "Exception: " + e.getMessage());
				c.close();
				throw e;
			}

			// Marked only after the server accepted the row or a retry of it.
			ContentValues v = new ContentValues();
			v.put("synchronized", 1);
			History.getInstance().getDatabase().update(table.tableName(), v, "_id=?", new String[] { action.id + ""});
			c.moveToNext();
		}
		c.close();
	}

	/**
	 * Sends credentials, the "newVersion" setting (default "0"), the table name and the age in
	 * seconds. Each element of "actions" in the reply becomes a SyncAction for this table.
	 */
	private ArrayList<SyncAction> requestGet(AuthData auth, String table, long age) throws Exception
	{		
		ArrayList<SyncAction> ret = new ArrayList<SyncAction>();
		String json = "{\n"
				+ auth.jsonAuthData()
				+ ",\n\"version\": \"" + SettingsRecord.getValue("newVersion", "0") + "\""
				+ ",\n\"table\": \"" + table + "\""
				+ ",\n\"age\": \"" + age + "\""
				+ "\n }";

		JSONObject o = genericRequest("https://" + SYNC_HOST + "/fcgi-bin/get.fcgi", json);
		JSONArray array = o.getJSONArray("actions");
		for (int i = 0; i < array.length(); i++)
		{
			SyncAction action = new SyncAction(table, array.getJSONObject(i));
			ret.add(action);
		}
		return ret;
	}

	/**
	 * The server reports a conflict in a normal reply with status "conflict". It is turned into
	 * ConflictException carrying the server's record, with the original action type.
	 */
	private void requestPut(AuthData auth, SyncAction action) throws Exception
	{
		String json = "{\n"
				+ auth.jsonAuthData()
				+ ",\n"
				+ action.toJSON()
				+ "\n }";

		JSONObject o = genericRequest("https://" + SYNC_HOST + "/fcgi-bin/put.fcgi", json);

		String status = o.getString("status");
		if (status.equals("conflict"))
		{
			SyncAction action2 = new SyncAction(action.table, o);
			action2.action = action.action;
			throw new ConflictException(action2);
		}
	}

	/**
	 * A known code gets the local string; otherwise the server's errorDesc is used.
	 */
	private void throwError(JSONObject o) throws JSONException, SyncException
	{
		String syncErrorDesc;
		int errorCode = (int) o.getLong("errorCode");
		syncErrorDesc = getLocalizedMessage(mContext, errorCode);
		if (syncErrorDesc == null)
			syncErrorDesc = o.getString("errorDesc");
		throw new SyncException(errorCode, syncErrorDesc);
	}

	/**
	 * The login is sent as both user and email, and the password is sent escaped in plain form,
	 * unlike doLogin which sends passHash.
	 */
	public void doRegistration(Context context, String login, String password,
			String confirmPassword, String name, String lastName, String phone,
			boolean subscribe) throws Exception
	{
		AuthData auth = new AuthData();
		auth.login = login;
		auth.password = password;

		String json = "{\n"
				+ "\"user\": \"" + Utils.JsonEscape(login) + "\",\n"
				+ "\"pass\": \"" + Utils.JsonEscape(password) + "\",\n"
				+ "\"country\": \"" + Protect.getInstance().getCountry(context) + "\",\n"
				+ "\"email\": \"" + Utils.JsonEscape(login) + "\",\n"
				+ "\"phone\": \"" + Utils.JsonEscape(phone) + "\",\n"
				+ "\"sync\": \"1\",\n"
				+ "\"subscribed\": \"" + (subscribe ? "1" : "0") + "\",\n"
				+ "\"first_name\": \"" + Utils.JsonEscape(name) + "\",\n"
				+ "\"last_name\": \"" + Utils.JsonEscape(lastName) + "\"\n"
				+ "}";
		genericRequest("https://counter.example/api/register", json);
	}

	/**
	 * Sends only the user name; success means no exception was thrown.
	 */
	public void sendPassword(String login) throws Exception
	{
		String json = "{\n"
				+ "\"user\": \"" + Utils.JsonEscape(login) + "\""
				+ "\n}";
		genericRequest("https://counter.example/api/password", json);
	}

	/**
	 * Success is the lack of an exception; an "error" status becomes a SyncException inside
	 * genericRequest.
	 */
	public void doLogin(String login, String password) throws Exception
	{
		AuthData auth = new AuthData();
		auth.login = login;
		auth.password = password;

		String json = "{\n"
				+ "\"user\": \"" + Utils.JsonEscape(login) + "\",\n"
				+ "\"pass\": \"" + auth.passHash() + "\""
				+ "\n}";
		genericRequest("https://counter.example/api/login", json);
	}

	/**
	 * Shared transport for all calls. Any status other than 200 throws a plain Exception. A reply
	 * without "status" throws JSONException, and status "error" throws SyncException. Any other
	 * status, such as "conflict", is returned to the caller.
	 */
	private JSONObject genericRequest(String url, String json) throws Exception
	{		
		HttpClient client = new DefaultHttpClient(Utils.getOptimizedHttpParams());
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(json, "UTF-8"));

		HttpResponse response = client.execute(post);
		HttpEntity entity = response.getEntity();
		int code = response.getStatusLine().getStatusCode(); 

		if (code != 200)
			throw new Exception("Wrong status code from server");

		// Get the response
		String jsonString = EntityUtils.toString(entity);
		JSONObject o = new JSONObject(jsonString);

		Log.d("SyncEngine", jsonString);

		String status = o.getString("status");
		if (status.equals("error"))
			throwError(o);
		return o;
	}

	/**
	 * Runs reset on a new thread and discards any failure.
	 */
	public void requestReset()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					reset();
				}
				catch (Exception e)
				{
				}
			}
		}).start();
	}

	/**
	 * Does nothing when no stored credentials exist.
	 */
	public void reset() throws Exception
	{
		AuthData auth = new AuthData();
		auth.login = SettingsRecord.getValue("sync_username", null);
		auth.password = SettingsRecord.getValue("sync_password", null);

		if (auth.login == null || auth.password == null)
			return;

		String json = "{\n"
				+ auth.jsonAuthData()
				+ "\n }";

		genericRequest("https://counter.example/api/reset", json);
	}

	/**
	 * A null oldPassword falls back to the stored password for the hash; "newpass" is added only
	 * when newPassword is non-null.
	 */
	public void doUpdate(String name, String oldPassword, String newPassword,
			String confirmPassword, String firstName, String lastName,
			String phone, boolean subscribe) throws Exception
	{
		AuthData auth = new AuthData();
		auth.login = name;
		auth.password = oldPassword;
		if(oldPassword == null)
			auth.password = SettingsRecord.getValue("sync_password", null);

		String json = "{\n"
				+ "\"user\": \"" + Utils.JsonEscape(name) + "\",\n"
				+ "\"pass\": \"" + auth.passHash() + "\",\n";
		if(newPassword != null)
			json += "\"newpass\": \"" + Utils.JsonEscape(newPassword) + "\",\n";
				json += "\"email\": \"" + Utils.JsonEscape(name) + "\",\n"
				+ "\"phone\": \"" + Utils.JsonEscape(phone) + "\",\n"
				+ "\"sync\": \"1\",\n"
				+ "\"subscribed\": \"" + (subscribe ? 1 : 0) + "\",\n"
				+ "\"first_name\": \"" + Utils.JsonEscape(firstName) + "\",\n"
				+ "\"last_name\": \"" + Utils.JsonEscape(lastName) + "\"\n"
				+ "}";		
		genericRequest("https://counter.example/api/updateuser", json);
	}

	/**
	 * True once init has created the Handler.
	 */
	public boolean isInitialized()
	{
		return mHandler != null;
	}
}
