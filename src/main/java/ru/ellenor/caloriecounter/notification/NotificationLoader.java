package ru.ellenor.caloriecounter.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.ImageLoader;
import ru.ellenor.caloriecounter.utils.LanguageUtils;
import ru.ellenor.caloriecounter.utils.Utils;

/**
 * Загрузчик уведомлений с сервера и фоновый загрузчик картинок к ним
 */
public class NotificationLoader {

	private static String apiUrl = 
			"https://notifications.example/api/api/notifications";

	/**
	 * Created on first use; all callers then share this one instance.
	 */
	private static NotificationLoader mInstance;

	public static NotificationLoader getInstance() {
		if (mInstance == null) {
			mInstance = new NotificationLoader();
		}

		return (mInstance);
	}

	/**
	 * Получить JSON-объект по указанному URL
	 * 
	 * @param url адрес
	 * @return объект ответа
	 */
	private JSONObject requestList(String url) throws Exception {
		// Any status other than 200 becomes an exception. The caller discards it, so a failed
		// fetch adds nothing.
		HttpClient client = new DefaultHttpClient(Utils
				.getOptimizedHttpParams());

		try {
		// Выполняем запрос
		HttpResponse response = client.execute(new HttpGet(url));
		HttpEntity entity = response.getEntity();

		// Если в процессе что-то пошло не так
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw (new Exception("Wrong status code from server"));
		}

		// Получаем строку с JSON
		String json = EntityUtils.toString(entity);

		// Преобразуем в JSON-объект
		JSONObject result;
		result = new JSONObject(json);

		return (result);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Загрузить уведомления с сервера
	 * 
	 * @param context контекст приложения
	 */
	public void loadNotifications(final Context context) {
		// Runs on a background thread, and every error is swallowed. If one item fails to parse,
		// the remaining items are skipped, but rows already added stay in the database.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg) {
				try {
					JSONObject remoteResponse = requestList(apiUrl);
					String language = LanguageUtils.getLanguage(context);
					String country = Protect.getInstance().getCountry(context);
					// With no location, any notification that has a latitude or longitude bound
					// never passes match().
					Location userLocation = null; 

					// Получаем данные о пользователе
					UserRecord user = UserRecord.getUserRecord();
					
					// Получаем статус покупки
					boolean isPaid = Protect.getInstance().isPurchased(context);

					JSONArray remoteList = remoteResponse
							.getJSONArray("notifications");
					for (int i = 0; i < remoteList.length(); i++) {
						JSONObject remoteItem = remoteList.getJSONObject(i);
						ServerNotification notification = new ServerNotification(remoteItem);
						
						// Если уведомление не имеет отношения к данному
						// пользователю, то не пишем его
						if (!notification.match(language, country, userLocation, 
								user.getGender(), isPaid)) {
							continue;
						}
						
						// Если такое уведомление уже сохранено, то не
						// сохраняем
						if (notification.isInBase()) {
							continue;
						}
						
						// Если уведомление не содержит картинки, то переводим
						// его в состояние "готово"
						if (notification.getImage().equals("")) {
							notification.setStatus(ServerNotification.STATUS_READY);	
						}
						
						// Добавляем новое уведомление в базу
						notification.add();
					} 
				} catch (Exception e) {
				}

				return null;
			}
		}.execute();
	}

	/**
	 * Загружаются изображения по указанному уведомлению
	 * 
	 * @param notification уведомление
	 */
	private void loadImage(final Context context, final ServerNotification notification) {
		// Status outcomes: on success it becomes READY. A non-200 reply or an undecodable image
		// becomes LOAD_ERROR, set on the UI thread. An exception returns it to NEW, so the next
		// loadImages retries it. LOAD_ERROR rows are never read by loadImages again.
		new AsyncTask<Void, Void, Void>() {
			boolean mError = false;
			
			@Override
			protected Void doInBackground(Void... arg) {
				mError = false;
				
				try {
					HttpClient client = new DefaultHttpClient(Utils
							.getOptimizedHttpParams());

					// Выполняем запрос
					HttpResponse response = client.execute(new HttpGet(notification.getImage()));
					HttpEntity entity = response.getEntity();

					// Если в процессе что-то пошло не так
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						mError = true;
						return (null);
					}
					
					// Получаем картинку в виде массива байтов
					byte[] fileData = EntityUtils.toByteArray(entity);

					Bitmap image = ImageLoader.getBitmapFromStream(context, new ByteArrayInputStream(fileData));
					
					if (image == null) {
						mError = true;
						return (null);
					}
					
					// Сохраняем картинку
					notification.setPicture(image);
					// savePicture fills in the local file name, so it must run before update() for
					// that name to be stored.
					notification.savePicture(context);
					notification.setStatus(ServerNotification.STATUS_READY);
					notification.update();
				} catch (Exception e) {
					notification.setStatus(ServerNotification.STATUS_NEW);
					notification.update();
				}

				return null;
			}
			
			@Override
			protected void onPostExecute (Void result) {
				if (mError) {
					notification.setStatus(ServerNotification.STATUS_LOAD_ERROR);
					notification.update();
				}
			}
		}.execute();
	}
	
	/**
	 * Пройти по списку уведомлений и загрузить по ним изображения
	 * 
	 * @param context контекст приложения
	 */
	public void loadImages(Context context) {
		// Only NEW rows are taken, so items that are loading, loaded or failed are not requested
		// again.
		List<ServerNotification> list = ServerNotification.loadFromDb(ServerNotification.STATUS_NEW);

		for (int i = 0; i < list.size(); i++) {
			ServerNotification item = list.get(i);
			
			// А надо ли его вообще грузить?
			if (item.getImage().equals("")) {
				item.setStatus(ServerNotification.STATUS_READY);
				item.update(); // stored, so getNotificationToShow finds it
				continue;
			}
			
			// Помечаем уведомление как загружаемое
			item.setStatus(ServerNotification.STATUS_LOADING);
			if (!item.update()) {
				continue;
			}
			
			loadImage(context, item);
		}
	}

	/**
	 * Получить следующее для показа уведомление
	 * 
	 * @return уведомление
	 */
	public ServerNotification getNotificationToShow() {
		// No ordering is requested, so which READY row comes first is up to SQLite. Returns null
		// when nothing is ready. The picture is not loaded; the caller needs loadPicture.
		List<ServerNotification> list = ServerNotification.loadFromDb(ServerNotification.STATUS_READY);
		
		if (list.size() > 0) {
			return (list.get(0));
		} else {
			return (null);
		}		
	}
}
