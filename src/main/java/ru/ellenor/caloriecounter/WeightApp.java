package ru.ellenor.caloriecounter;

import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import ru.ellenor.caloriecounter.shop.OfferService;
import ru.ellenor.caloriecounter.shop.basket.BasketService;

public class WeightApp extends MultiDexApplication {
	// Singleton here. 
	// The implementation is based on very strict assumptions about when this
	// application's instance will be created and used. It just simplifies code.
	private static WeightApp instance;
	/**
	 * Throws if called before onCreate has run.
	 */
	public static WeightApp getInstance() {
		if (instance == null)
			throw new IllegalArgumentException("The application isn't initialized yet");
		
		return instance;
	}

	private OfferService offerService;

	private BasketService basketService;

	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();

		// Filling in here, cause it is
		// the first method in lifecycle
		instance = this;

		// Introducing universal loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheOnDisc(true)
			.cacheInMemory(true)
			.displayer(new FadeInBitmapDisplayer(500))
			.build()
		)
		.writeDebugLogs()
		.build();
		// Must run before any ImageLoader use. The defaults reset the view before loading, cache
		// on disc and in memory, and fade in over 500 ms.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Returns common offer object
	 */
	public OfferService getOfferService() {
		// Created on first call and reused afterwards. Unlike getDefaultTracker, this getter is
		// not synchronized.
		if (offerService == null) {
			offerService = new OfferService(this);
		}

		return offerService;
	}

	/**
	 * Returns common basket object
	 */
	public BasketService getBasketService() {
		// Created on first call over the default shared preferences and reused afterwards.
		if (basketService == null) {
			basketService = new BasketService(PreferenceManager.getDefaultSharedPreferences(this));
		}

		return basketService;
	}

	/**
	 * Gets the default {@link Tracker} for this application.
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null)
			mTracker = GoogleAnalytics.getInstance(this).newTracker(0);

		return mTracker;
	}

}
