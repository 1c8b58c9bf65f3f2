/*
 * Downloads, stores and imports a per-language list of foods through one shared instance.
 * needCheckUpdates limits checks to once a week through a stored timestamp. hasNewData reads the
 * key=value metadata into mVersion and mSize and compares the version with the stored one.
 * loadFood streams the XML into a private file and uses mSize for progress. parseFood then
 * SAX-parses that file, saves each food in batches and finally stores mVersion. hasNewData has to
 * run before the other two, since they rely on the fields it fills.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.utils.LanguageUtils;
import ru.ellenor.caloriecounter.utils.Utils;

public class UncategorizedFoodLoader {
	/**
	 * Created lazily by getInstance; the results of hasNewData live in this instance's fields.
	 */
	private static UncategorizedFoodLoader mInstance = null;

	private final String METADATA_URL = "https://service.example/update/%LANGUAGE%/metadata.txt";
	private final String DATA_URL = "https://service.example/update/%LANGUAGE%/uncategorized.xml";

	private final String fileName = "uncategorized.xml";

	/**
	 * Remote version from the last hasNewData call, or 0 if it was missing or unparsable; the
	 * parser stores it as the installed version once all foods are read.
	 */
	private int mVersion;
	/**
	 * Expected download size in bytes; 0 turns off progress reporting in loadFood.
	 */
	private long mSize;

	protected UncategorizedFoodLoader() {}

	public static UncategorizedFoodLoader getInstance() {
		if (mInstance == null)
			mInstance = new UncategorizedFoodLoader();

		return mInstance;
	}

	public long size() {
		return mSize;
	}

	public int version() {
		return mVersion;
	}

	boolean needCheckUpdates() {
		// Seconds since the epoch, as stored under last_update_ask.
		int now = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
		// True once the last ask is more than 604800 seconds (7 × 24 × 3600) old; with the default
		// 0 the first check is always due.
		return SettingsRecord.getIntValue("last_update_ask", 0) < now - 604800; // 1 week
	}

	void saveUpdateTime() {
		int now = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
		SettingsRecord.setIntValue("last_update_ask", now);
	}

	/**
	 * Storing 0 makes the next needCheckUpdates return true.
	 */
	void resetUpdateTime() {
		int zero = 0;
		SettingsRecord.setIntValue("last_update_ask", zero);
	}

	boolean hasNewData(Context context) throws Exception {
		boolean result = false;

		// Cleared before the request, so an exception thrown below leaves both fields at 0.
		mVersion = 0;
		mSize = 0;

	    String url = METADATA_URL.replace("%LANGUAGE%", LanguageUtils.getLanguage(context));
		HttpClient httpClient = new DefaultHttpClient(Utils.getOptimizedHttpParams());

		HttpGet httpget = new HttpGet(url);
		httpget.addHeader("Cache-Control", "no-cache");
		HttpResponse response = httpClient.execute(httpget);

		HttpEntity responseEntity = response.getEntity();
		if (response.getStatusLine().getStatusCode() != 200)
			throw new Exception("Wrong status code from server");

		String answer = EntityUtils.toString(responseEntity);
		// Keys that aren't recognized, and date, are ignored, and a number that fails to parse
		// leaves its field at 0. Splitting with limit 2 keeps any further '=' inside the value;
		// for example "version = 12" gives key "version" and value 12, and lines without '=' are
		// skipped.
		String[] lines = answer.split("\n");
		String clauses[], clause;
		for (String line : lines) {
			clauses = line.trim().split("=", 2);
			if (clauses.length < 2)
				continue;

			clause = clauses[0].trim();
			if (clause.equals("version")) {
				try {
					mVersion = Integer.parseInt(clauses[1].trim());
				} catch (NumberFormatException e) {
				}
			} else if (clause.equals("date")) {
			} else if (clause.equals("size")) {
				try {
					mSize = Long.parseLong(clauses[1].trim());
				} catch (NumberFormatException e) {
				}
			}
		}

		// A missing version never reports an update; with 11 stored and 12 remote this returns
		// true, and with 12 stored it returns false.
		if (mVersion > 0)
			result = SettingsRecord.getIntValue("uncategorized_version", 0) < mVersion;

		return result;
	}

	void loadFood(Context context) throws Exception {
		// Any earlier download is removed before the new one is fetched.
		File file = new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);
		if (file.exists())
			file.delete();

		String url = DATA_URL.replace("%LANGUAGE%", LanguageUtils.getLanguage(context));
		HttpClient httpClient = new DefaultHttpClient(Utils.getOptimizedHttpParams());
		HttpGet httpget = new HttpGet(url);
		httpget.addHeader("Cache-Control", "no-cache");
		HttpResponse response = httpClient.execute(httpget);

		HttpEntity responseEntity = response.getEntity();
		if (response.getStatusLine().getStatusCode() != 200)
			throw new Exception("Wrong status code from server");

        // Try-with-resources closes both streams even when a read or write throws.
        try (InputStream in = responseEntity.getContent();
             FileOutputStream fileout = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {

        byte[] buffer = new byte[10240];

        int size = 0;
        long total = 0;
        int percent = 0;
        int percentAbs;
        while ((size = in.read(buffer)) != -1) {
        	fileout.write(buffer, 0, size);

        	total += size;
        	if (mSize != 0) {
	        	// The multiplication is done in long; for example, 10240 of 50000 bytes gives 20.
	        	// A percentage is reported only when it grows, so at most once per whole percent.
	        	percentAbs = (int)(total * 100 / mSize);
	        	if (percentAbs > percent) {
	        		percent = percentAbs;
	        		History.updateLoadPercent(percent);
	        	}
        	}
        }
        }
	}

	void parseFood(Context context) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true); // FoodSAXHandler matches localName, which is empty otherwise
		SAXParser saxParser = factory.newSAXParser();
		XMLReader parser = saxParser.getXMLReader();
		try {
			// These turn off loading of external entities named in the document. A parser that
			// lacks a feature throws, and that is ignored so parsing still goes ahead.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// Parser doesn't support these features
		}

		FoodSAXHandler foodReader = new FoodSAXHandler(context);
		parser.setContentHandler(foodReader);

		try (FileInputStream in = context.openFileInput(fileName)) {
			parser.parse(new InputSource(in));
		}
	}

	/**
	 * Builds one Food per food element. Later properties, nutrient and portion elements fill in
	 * the most recent one, and it is saved when its element closes.
	 */
	class FoodSAXHandler extends DefaultHandler {
		Context context;
    	/**
    	 * Number of foods saved so far; drives both transaction batching and progress.
    	 */
    	int currentElement;
    	/**
    	 * Total taken from the category count attribute; while it is 0, no progress is reported.
    	 */
    	int totalCount;
    	int lastPercent;

    	Food mFood;

    	FoodSAXHandler(Context ctx) {
    		context = ctx;

    		currentElement = 0;
    		totalCount = 0;
    		lastPercent = 0;
    	}

    	@Override
    	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    		super.startElement(uri, localName, qName, attributes);

    		// Each attribute is parsed in its own try, so a missing one (null makes the parse
    		// throw) or a malformed one leaves just that field unset.
    		if (localName.equals("food")) {
    			mFood = new Food();

    	    	try { // id(long)
    	    		mFood.setID(Long.parseLong(attributes.getValue("id")));
    	    	} catch (Exception e) {}

    	    	try { // health(int)
    	    		mFood.setHealth(Integer.parseInt(attributes.getValue("health")));
    	    	} catch (Exception e) {}

    	    	try { // popularity(int)
    	    		mFood.setPopularity(Integer.parseInt(attributes.getValue("popularity")));
    	    	} catch (Exception e) {}

    	    	try { // name(string)
	    			mFood.setName(attributes.getValue("name"));
	    		} catch (Exception e) {/* ignore */}
    		} else if (localName.equals("properties")) {
    			try { // deltaBig(int)
    				mFood.setDeltaBig(Integer.parseInt(attributes.getValue("deltaBig")));
    			} catch (Exception e) {}

    			try { // deltaSmall(int)
    				mFood.setDeltaSmall(Integer.parseInt(attributes.getValue("deltaSmall")));
    			} catch (Exception e) {}

    			try { // in(int)
    				mFood.setIn(Integer.parseInt(attributes.getValue("in")));
    			} catch (Exception e) {}

    			try { // unit(string)
    				mFood.setUnit(attributes.getValue("unit"));
    			} catch (Exception e) {}
    		} else if (localName.equals("protein")) {
    			try { // value(float)
    				mFood.setProtein(Float.parseFloat(attributes.getValue("value")));
    			} catch (Exception e) {}
    		} else if (localName.equals("fat")) {
    			try { // value(float)
    				mFood.setFat(Float.parseFloat(attributes.getValue("value")));
    			} catch (Exception e) {}
    		} else if (localName.equals("carbohydrate")) {
    			try { // value(float)
    				mFood.setCarbohydrate(Float.parseFloat(attributes.getValue("value")));
    			} catch (Exception e) {}
    		} else if (localName.equals("water")) {
    			try { // value(float)
    				mFood.setWater(Float.parseFloat(attributes.getValue("value")));
    			} catch (Exception e) {}
    		} else if (localName.equals("energy")) {
    			try { // value(float)
    				mFood.setEnergy(Float.parseFloat(attributes.getValue("value")));
    			} catch (Exception e) {}
    		} else if (localName.equals("portion")) {
    			// The portion is tied to the current food and appended to its portion list.
    			Food.Portion portion = new Food.Portion(mFood, context);
    			try { // name(string)
    				portion.setName(attributes.getValue("name"));
    			} catch (Exception e) {}

    			try { // image(string)
    				portion.setImageName(attributes.getValue("image"));
    			} catch (Exception e) {}

    			try { // multiplier(float)
    				portion.setMultiplier(Float.parseFloat(attributes.getValue("multiplier")));
    			} catch (Exception e) {}

    			mFood.getPortions().add(portion);
    		} else if (localName.equals("category")) {
    			try { // count(int)
    				totalCount = Integer.parseInt(attributes.getValue("count"));
    			} catch (Exception e) {}
    		}
    	}

    	@Override
    	public void endElement(String uri, String localName, String qName) throws SAXException {
    		// A transaction begins at counts 0, 100, 200 and ends after 99, 199 and so on. With
    		// 250 foods, the batch 200–249 is still open here and is closed at the end of foods,
    		// because 250 % 100 != 0. With exactly 200 foods, no extra end is needed.
    		if (localName.equals("food")) {
    			// Foods are saved in transactions of 100 records
    			if (currentElement % 100 == 0)
    				History.getInstance().beginTransaction();

    			if (mFood != null)
    				mFood.save(0, true);

    			if (currentElement % 100 == 99)
    				History.getInstance().endTransaction();

    			currentElement++;

    			if (totalCount != 0) {
        			// For example, 37 foods out of 250 gives 14%.
        			int percent = currentElement * 100 / totalCount;
					if (percent > lastPercent) {
						lastPercent = percent;
						History.updateLoadPercent(percent);
					}
        		}
    		} else if (localName.equals("foods")) {
    			if (currentElement % 100 != 0) {
    				History.getInstance().endTransaction();
    			}

    			// The version is stored only after the whole list is read, so if parsing throws
    			// partway, the old version stays and hasNewData reports the update again.
    			SettingsRecord.setIntValue("uncategorized_version", mVersion);
    		}
    	}
    }
}
