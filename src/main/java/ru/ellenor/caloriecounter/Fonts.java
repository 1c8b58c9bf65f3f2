/*
 * Keeps shared Typeface objects in static fields behind static getters, so views across the app
 * can reuse one loaded font instead of reading the assets again. init must run with a Context
 * before getSegoe is used, because that field stays null until then.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts {

	private static Typeface sTypefaceRobotoRegular;
	private static Typeface sTypefaceRobotoBold;
	private static Typeface sTypefaceRobotoItalic;
	private static Typeface sTypefaceRobotoLight;
	private static Typeface sTypefaceMuriadProRegular;
	private static Typeface sTypefaceMuriadProBold;
	private static Typeface sTypefaceMuriadProItalic;
	private static Typeface sTypefaceMuriadProBoldItalic;
    private static Typeface sTypefaceSegoe;
	
	/**
	 * Reads Segoe.ttf from the application's assets through the given context. Calling it again
	 * replaces the static reference with a newly created Typeface.
	 */
	public static void init(Context context) {
        sTypefaceSegoe = Typeface.createFromAsset(context.getAssets(), "Segoe.ttf");
	}
	
	public static Typeface getMuriadProRegular() {
		return sTypefaceMuriadProRegular;
	}
	
	public static Typeface getMuriadProBold() {
		return sTypefaceMuriadProBold;
	}
	
	public static Typeface getMuriadProItalic() {
		return sTypefaceMuriadProItalic;
	}
	
	public static Typeface getMuriadProBoldItalic() {
		return sTypefaceMuriadProBoldItalic;
	}
	
	public static Typeface getRobotoRegular() {
		return sTypefaceRobotoRegular;
	}
	
	public static Typeface getRobotoBold() {
		return sTypefaceRobotoBold;
	}
	
	public static Typeface getRobotoItalic() {
		return sTypefaceRobotoItalic;
	}
	
	public static Typeface getRobotoLight() {
		return sTypefaceRobotoLight;
	}

    /**
     * Returns null if init has not been called yet.
     */
    public static Typeface getSegoe() {
        return sTypefaceSegoe;
    }
}
