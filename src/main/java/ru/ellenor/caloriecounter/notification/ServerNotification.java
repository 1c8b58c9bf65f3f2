package ru.ellenor.caloriecounter.notification;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.model.Gender;
import ru.ellenor.caloriecounter.utils.ImageLoader;

/**
 * Уведомление с сервера
 */
public class ServerNotification {
	public static final String GAC_EVENT_CATEGORY = "notification"; 
	public static final String GAC_EVENT_SHOW = "show";
	public static final String GAC_EVENT_FOLLOW = "follow";
	
	// Состояния уведомления
	public static final int STATUS_NEW = 0;
	public static final int STATUS_LOADING = 1;
	public static final int STATUS_LOAD_ERROR = 2;
	public static final int STATUS_READY = 3;
	public static final int STATUS_SHOWN = 4;
	public static final int STATUS_REJECT = 5;
	
	// Получатели
	public static final int USER_ALL = 0;
	public static final int USER_FREE = 1;
	public static final int USER_PAID = 2;
	
	// Взаимодействие с пользователем
	public static final int BUTTON_NONE = 0;
	public static final int BUTTON_URL = 1;
	public static final int BUTTON_PURCHASE = 2;
	
	// Таблица базы данных
	private static final String TABLE_NOTIFICATIONS = "notifications";

	// Столбцы таблицы базы данных
	private static final String COL_LANGUAGE = "language";
	private static final String COL_TITLE = "title";
	private static final String COL_MESSAGE = "message";
	private static final String COL_IMAGE = "image";
	private static final String COL_IMAGE_LOCAL = "imageLocal";
	private static final String COL_URL = "url";
	private static final String COL_BUTTON_TYPE = "buttonType";
	private static final String COL_BUTTON_TEXT = "buttonText";
	private static final String COL_STATUS = "status";
	
	// Запрос на создание таблицы
	private static final String CREATE_NOTIFICATIONS = "CREATE TABLE IF NOT EXISTS " + 
			TABLE_NOTIFICATIONS + 
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COL_LANGUAGE + " TEXT, " +
			COL_TITLE + " TEXT, " +
			COL_MESSAGE + " TEXT, " +
			COL_IMAGE + " TEXT, " +
			COL_IMAGE_LOCAL + " TEXT, " +
			COL_URL + " TEXT, " +
			COL_BUTTON_TYPE + " INTEGER, " +
			COL_BUTTON_TEXT + " TEXT, " + 
			COL_STATUS + " INTEGER)";

	// Идентификатор уведомления
	private int mId;

	// Язык уведомления
	private String mLanguage;
	
	// Заголовок
	private String mTitle;

	// Текст
	private String mMessage;

	// Путь к файлу картинки в интернете
	private String mImage; 

	// Путь к локальной копии картинки
	private String mImageLocal;
	
	// Путь к URL, на который переходит приложение
	private String mUrl;
	
	// Надпись на кнопке
	private String mButtonText;

	// Тип кнопки
	private int mButtonType;
	
	// Текущий статус уведомления
	private int mStatus;
	
	// Коды стран, для которых предназначено уведомление
	// (если ограничение не указано, то null)
	private List<String> mCountries;

	// Нижняя граница по широте (Double.NaN - нет границы)
	private double mLatMin;
	
	// Верхняя граница по широте (Double.NaN - нет границы)
	private double mLatMax;
	
	// Нижняя граница по долготе (Double.NaN - нет границы)
	private double mLonMin;
	
	// Верхняя граница по долготе (Double.NaN - нет границы)
	private double mLonMax;
	
	// Пол пользователя
	private int mGender;
	
	// Тип пользователя
	private int mUserType;
	
	// Начало периода показа
	private Date mStartDate;
	
	// Окончание периода показа
	private Date mStopDate;
	
	// Картинка
	private Bitmap mPicture; 

	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String mLanguage) {
		this.mLanguage = mLanguage;
	}

	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}
	
	public String getImage() {
		return mImage;
	}
	
	public void setImage(String image) {
		mImage = image;
	}

	public String getImageLocal() {
		return mImageLocal;
	}

	public void setImageLocal(String imageLocal) {
		mImageLocal = imageLocal;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public int getButtonType() {
		return mButtonType;
	}
	
	public void setButtonType(int buttonType) {
		mButtonType = buttonType;
	}
	
	public String getButtonText() {
		return mButtonText;
	}
	
	public void setButtonText(String buttonText) {
		mButtonText = buttonText;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public void setStatus(int status) {
		mStatus = status;
	}

	public List<String> getCountries() {
		return mCountries;
	}

	public void setCountries(List<String> countries) {
		this.mCountries = countries;
	}

	public double getLatMin() {
		return mLatMin;
	}

	public void setLatMin(double latMin) {
		this.mLatMin = latMin;
	}

	public double getLatMax() {
		return mLatMax;
	}

	public void setLatMax(double latMax) {
		this.mLatMax = latMax;
	}

	public double getLonMin() {
		return mLonMin;
	}

	public void setLonMin(double lonMin) {
		this.mLonMin = lonMin;
	}

	public double getLonMax() {
		return mLonMax;
	}

	public void setLonMax(double lonMax) {
		this.mLonMax = lonMax;
	}

	public int getGender() {
		return mGender;
	}

	public void setGender(int gender) {
		this.mGender = gender;
	}

	public int getUserType() {
		return mUserType;
	}

	public void setUserType(int userType) {
		this.mUserType = userType;
	}

	public Date getStartDate() {
		return mStartDate;
	}

	public void setStartDate(Date startDate) {
		this.mStartDate = startDate;
	}

	public Date getStopDate() {
		return mStopDate;
	}

	public void setStopDate(Date stopDate) {
		this.mStopDate = stopDate;
	}

	/**
	 * Создать на основе объекта, полученного от интернет-сервера
	 * 
	 * @param json объект
	 * @throws JSONException 
	 */
	public ServerNotification(JSONObject json) throws JSONException {
		// Only id and language are required; getInt and getString throw if either is absent. The
		// other fields use optString, which gives "" for a missing key. That is why "" means "no
		// image" elsewhere.
		mId = json.getInt("id");
		mLanguage = json.getString("language");
		mTitle = json.optString("title");
		mMessage = json.optString("text");
		mImage = json.optString("image");
		mUrl = json.optString("url");

		String type = json.optString("button");
		
		// Button names are compared case-sensitively, unlike gender and type. Any unknown value
		// gives BUTTON_NONE.
		if (type.equals("url")) {
			mButtonType = BUTTON_URL;
		} else if (type.equals("purchase")){
			mButtonType = BUTTON_PURCHASE;
		} else {
			mButtonType = BUTTON_NONE;
		}
		
		mButtonText = json.optString("buttonText");
		
		mStatus = ServerNotification.STATUS_NEW;

		// Получаем ограничения по странам (при их наличии)
		JSONArray countryArray = json.optJSONArray("countries");
		
		// Without the key the list stays null, meaning no restriction. An empty array gives an
		// empty list, which no country matches.
		if (countryArray != null) {
			mCountries = new ArrayList<String>();
			
			for (int i=0; i<countryArray.length(); i++) {
				String country = countryArray.getString(i);
				mCountries.add(country);
			}
		} 
		
		// Ограничения по широте
		mLatMin = json.optDouble("latMin");
		// optDouble gives NaN for a missing or non-numeric key, which match() treats as no bound.
		mLatMax = json.optDouble("latMax");
		
		// Ограничения по долготе
		mLonMin = json.optDouble("lonMin");
		mLonMax = json.optDouble("lonMax");

		// Ограничения по полу (если пол не указан, то обратно вернётся ALL)
		String gender = json.optString("gender");
		
		if (gender.equalsIgnoreCase("F")) {
			mGender = Gender.FEMALE;
		} else if (gender.equalsIgnoreCase("M")) {
			mGender = Gender.MALE;
		} else {
			mGender = Gender.ALL;
		}
		
		// Ограничения по типу пользователя
		String userType = json.optString("type");
		
		if (userType.equalsIgnoreCase("paid")) {
			mUserType = USER_PAID;
		} else if (userType.equalsIgnoreCase("free")) {
			mUserType = USER_FREE;
		} else {
			mUserType = USER_ALL;
		}
		
		// Ограничения по времени начала показа сообщения
		String startDate = json.optString("startDate");

		// "y-M-d" accepts padded and unpadded month and day. A missing key gives "", which fails
		// to parse and leaves the date null, meaning no limit.
		try {
			mStartDate = new SimpleDateFormat("y-M-d", Locale.ENGLISH).parse(startDate);
		} catch (ParseException e) {	
		}
		
		// Ограничения по времени окончания показа сообщения
		String stopDate = json.optString("stopDate");

		try {
			// The result is midnight at the start of that day in the device time zone. Matching
			// therefore stops from the beginning of the stop day.
			mStopDate = new SimpleDateFormat("y-M-d", Locale.ENGLISH).parse(stopDate);
		} catch (ParseException e) {	
		}
	}
	
	/**
	 * Создание уведомления из записи базы данных
	 * 
	 * @param cs запись
	 */
	public ServerNotification(Cursor cs) {
		// Columns are read by position in table order: _id first, status tenth. The query must
		// return all columns in that order. Targeting fields and the picture are not stored and
		// keep their defaults, with lat/lon at 0.0 rather than NaN.
		setId(cs.getInt(0)); 
		setLanguage(cs.getString(1));
		setTitle(cs.getString(2));
		setMessage(cs.getString(3));
		setImage(cs.getString(4));
		setImageLocal(cs.getString(5));
		setUrl(cs.getString(6));
		setButtonType(cs.getInt(7));
		setButtonText(cs.getString(8));
		setStatus(cs.getInt(9));
	}
	
	/**
	 * Добавляет уведомление в базу данных
	 * 
	 * @return получилось/не получилось
	 */
	public boolean add() {
		ContentValues cv = new ContentValues();
		
		// The server id is the primary key, so inserting an id that already exists makes insert
		// return -1 and add() return false.
		cv.put("_id", mId);
		cv.put(COL_LANGUAGE, getLanguage());
		cv.put(COL_TITLE, getTitle());
		cv.put(COL_MESSAGE, getMessage());
		cv.put(COL_IMAGE, getImage());
		cv.put(COL_IMAGE_LOCAL, getImageLocal());
		cv.put(COL_URL, getUrl());
		cv.put(COL_BUTTON_TYPE, getButtonType());
		cv.put(COL_BUTTON_TEXT, getButtonText());
		cv.put(COL_STATUS, getStatus());

		SQLiteDatabase db = History.getInstance().getDatabase();

		long id = db.insert(TABLE_NOTIFICATIONS, null, cv);

		return (id != -1);
	}
	
	/**
	 * Удаляет уведомление из базы
	 */
	public void delete() {
		SQLiteDatabase db = History.getInstance().getDatabase();
		String[] selectionArgs = { "" + mId };
		db.delete(TABLE_NOTIFICATIONS, "_id=?", selectionArgs);
	}

	/**
	 * Обновляет уведомление в базе
	 */
	public boolean update() {
		ContentValues cv = new ContentValues();

		cv.put(COL_LANGUAGE, getLanguage());
		cv.put(COL_TITLE, getTitle());
		cv.put(COL_MESSAGE, getMessage());
		cv.put(COL_IMAGE, getImage());
		cv.put(COL_IMAGE_LOCAL, getImageLocal());
		cv.put(COL_URL, getUrl());
		cv.put(COL_BUTTON_TYPE, getButtonType());
		cv.put(COL_BUTTON_TEXT, getButtonText());
		cv.put(COL_STATUS, getStatus());

		SQLiteDatabase db = History.getInstance().getDatabase();

		// Matches by _id. Returns false when no row has this id.
		long result = db.update(TABLE_NOTIFICATIONS, cv, "_id=?",
				new String[] { String.valueOf(getId()) });

		return (result > 0);
	}
	
	/**
	 * Проверить, соответствует ли указанный пользователь уведомлению
	 * 
	 * @param language указанный язык
	 * @param country указанная страна
	 * @param location текущие координаты пользователя
	 * @param gender пол пользователя
	 * @param isPaid пользователь является платным
	 * @return true, если можно отправлять уведомление, иначе false
	 */
	public boolean match(String language, String country, Location location, 
			int gender, boolean isPaid) {
		// Если какая-то опция не задана, то считаем, что подходит все 
		
		// Основной язык сообщения всегда указан обязательно
		if (!mLanguage.equalsIgnoreCase(language)) {
			return (false);
		}
		
		// Страна указана
		if ((mCountries != null) && 
			(!mCountries.contains(country))) {
			return (false);
		}
		
		if (!Double.isNaN(mLatMin)) {
			// All coordinate bounds are inclusive. Any bound that is set rejects a null location.
			if ((location == null) || (mLatMin > location.getLatitude())) {
				return (false);
			}
		}
		
		if (!Double.isNaN(mLatMax)) {
			if ((location == null) || (mLatMax < location.getLatitude())) {
				return (false);
			}
		}
		
		if (!Double.isNaN(mLonMin)) {
			if ((location == null) || (mLonMin > location.getLongitude())) {
				return (false);
			}
		}
		
		if (!Double.isNaN(mLonMax)) {
			if ((location == null) || (mLonMax < location.getLongitude())) {
				return (false);
			}
		}
		
		// Ограничения на пол пользователя указаны
		if ((mGender != Gender.ALL) &&
			(mGender != gender)) {
			return (false);
		}

		// Ограничения на тип клиента (платный/бесплатный) указаны
		if ((mUserType != USER_ALL) &&
			((isPaid && (mUserType != USER_PAID)) || 
			(!isPaid && (mUserType == USER_PAID)))) {
			return (false);
		}
		
		Date now = new Date();
		
		// Start and stop instants themselves still match; only strictly before the start or after
		// the stop rejects.
		if ((mStartDate != null) && (now.before(mStartDate))) {
			return (false);
		}
		
		if ((mStopDate != null) && (now.after(mStopDate))) {
			return (false);
		}
		
		return (true);
	}
	
	/**
	 * Загружает из базы уведомления с указанным статусом
	 * 
	 * @param status статус
	 * @return список уведомлений
	 */
	public static List<ServerNotification> loadFromDb(int status) {
		ArrayList<ServerNotification> list = new ArrayList<ServerNotification>();
		
		SQLiteDatabase db = History.getInstance().getDatabase();
		// A null projection returns every column in table order, as the Cursor constructor
		// expects. With no rows the list is empty, and the cursor is always closed.
		Cursor cs = db.query(TABLE_NOTIFICATIONS, null, 
				             COL_STATUS + " = ?", new String[]{"" + status}, 
				             null, null, null);
		cs.moveToFirst();
		
		while (!cs.isAfterLast()) {
			ServerNotification not = new ServerNotification(cs);
			list.add(not);
			cs.moveToNext();
		}
		
		cs.close();
		
		return (list);
	}
	
	/**
	 * Найти уведомление в базе данных
	 * 
	 * @return true, если найдена запись
	 */
	public boolean isInBase() {
		SQLiteDatabase db = History.getInstance().getDatabase();
		Cursor cs = db.query(TABLE_NOTIFICATIONS, new String[]{"_id"}, 
							 "_id = ?", new String [] { mId + "" }, 
				             null, null, null);
		cs.moveToFirst();
		boolean result = !cs.isAfterLast();
		cs.close(); 
		
		return (result);
	}
	
	/**
	 * Устанавливает картинку к уведомлению
	 * 
	 * @param image картинка
	 */
	public void setPicture(Bitmap image) {
		mPicture = image;
	}
	
	/**
	 * Получить изображение
	 * 
	 * @return картинка уведомления
	 */
	public Bitmap getBitmap() {
		return (mPicture);
	}
	
	/**
	 * Сохранение изображения уведомления в файл на внутреннем носителе 
	 * 
	 * @param context контекст приложения
	 * @return получилось/не получилось
	 */
	public boolean savePicture(Context context) {
		FileOutputStream fout;
		
		// The file name is built from the id, for example id 17 gives notification_17.jpg. Saving
		// the same id again overwrites it. mImageLocal is set before writing, so it holds the name
		// even if saving fails.
		String fileName = "notification_" + mId + ".jpg";
		mImageLocal = fileName;
		
		try {
			fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		} catch (IOException e) {
			return (false);
		}
		
		Bitmap photoBitmap = getBitmap();
		// Needs a picture set through setPicture first. It is written as JPEG at quality 90.
		photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
		
		try {
			fout.flush();
			fout.close();
		} catch (IOException e) {
			return (false);
		}
		
		// Отмечаем, что картинка успешно сохранена
		return (true);
	}
	
	/**
	 * Загрузка изображения из локального файла
	 * 
	 * @param context контекст приложения
	 * @return получилось/не получилось
	 */
	public boolean loadPicture(Context context) {
		// Если у уведомления не указан локальный файл, то загружать нечего
		if ((mImageLocal == null) || (mImageLocal.equals(""))) {
			return (false);
		}
		
		FileInputStream streamIn;
		
		try {
			streamIn = context.openFileInput(mImageLocal);
		} catch (FileNotFoundException e1) {
			return (false);
		}

		byte[] data;
		
		try (FileInputStream in = streamIn) {
			data = IOUtils.toByteArray(in);
			mPicture = ImageLoader.getBitmapFromStream(context, new ByteArrayInputStream(data));
		} catch (IOException e) {
			return (false);
		} catch (OutOfMemoryError e) {
			return (false);
		}
		
		return (true);
	}

	/**
	 * Отправление события пользователя в Google Analytics
	 * 
	 * @param activity Activity	Родительская активность
	 * @param action Значение от пользователя
	 */
	public void sendEvent(Activity activity, String action) {
		// The application must be WeightApp for this cast. Without a tracker the event is dropped
		// silently.
		Tracker tracker = ((WeightApp) activity.getApplication())
				.getDefaultTracker();

		if (tracker == null) {
			return;
		}

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(ServerNotification.GAC_EVENT_CATEGORY)
				.setAction(action).setLabel(mTitle).build());
	}
	
	/**
	 * Создание таблицы в базе данных
	 * 
	 * @param database база данных
	 */
	static public void createTable(SQLiteDatabase database) {
		// IF NOT EXISTS makes repeated calls harmless on an existing database.
		database.execSQL(CREATE_NOTIFICATIONS);
	}
}
