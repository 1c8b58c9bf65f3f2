/*
 * Models one exercise type and persists it in the SQLite table training_data, with sync
 * bookkeeping inherited from SyncRecord. An instance is built in one of three ways: with defaults,
 * from a cursor row read by column position, or from an XML element. save writes the row with
 * REPLACE and asks SyncEngine to sync the table. loadTrainingDataFromDb can overlay user-edited
 * built-in rows onto a list already loaded. IDs at or above CUSTOM_TRAINING_INDEX mark custom
 * trainings; lower IDs are built-in, and clear, isCustom and the load filter all use that split.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.SyncRecord;

public class Training  extends SyncRecord{

	private static final String TRAINING_DATA_INTENS_1_NAME = "intens_1_name";
	private static final String TRAINING_DATA_INTENS_2_NAME = "intens_2_name";
	private static final String TRAINING_DATA_INTENS_3_NAME = "intens_3_name";
	private static final String TRAINING_DATA_INTENS_1_MULTIPLIER = "intens_1_multiplier";
	private static final String TRAINING_DATA_INTENS_2_MULTIPLIER = "intens_2_multiplier";
	private static final String TRAINING_DATA_INTENS_3_MULTIPLIER = "intens_3_multiplier";
	private static final String TRAINING_DATA_ENERGY = "energy";
	private static final String TRAINING_DATA_ICON = "icon";
	private static final String TRAINING_DATA_MAX = "max_time";
	private static final String TRAINING_DATA_NAME = "name";
	private static final String TRAINING_DATA_USER = "user_value";
	
	private static final String TRAINING_DATA_ALT_UNIT = "alt_unit";
	private static final String TRAINING_DATA_ALT_UNIT_DELTA = "alt_unit_delta";
	private static final String TRAINING_DATA_ALT_INTERVAL = "alt_interval";
	private static final String TRAINING_DATA_ALT_ENERGY = "alt_energy";
	private static final String TRAINING_DATA_ALT_DEFAULT = "alt_default";
	private static final String TRAINING_DATA_ALT_USE_INTENSITY = "alt_use_intensity";
	private static final String TRAINING_DATA_DESCRIPTION = "description";
	
	private static final String TABLE_TRAINING_DATA = "training_data";
	
	/**
	 * The four sync columns new, last_update, synchronized and deleted are declared inline here.
	 * Every column after them also has an ALTER statement below, and each ALTER mirrors the
	 * definition used here.
	 */
	private static final String CREATE_TRAINING_DATA = 
			"CREATE TABLE IF NOT EXISTS " + TABLE_TRAINING_DATA + "(" +
				"_id" +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
				TRAINING_DATA_NAME + " TEXT NOT NULL, "+
				TRAINING_DATA_MAX + " INT NOT NULL, "+
				TRAINING_DATA_ICON + " TEXT NOT NULL, "+
				TRAINING_DATA_ENERGY + " FLOAT NOT NULL, "+
				TRAINING_DATA_INTENS_1_NAME + " TEXT, "+
				TRAINING_DATA_INTENS_1_MULTIPLIER + " FLOAT, "+
				TRAINING_DATA_INTENS_2_NAME + " TEXT, "+
				TRAINING_DATA_INTENS_2_MULTIPLIER + " FLOAT, "+
				TRAINING_DATA_INTENS_3_NAME + " TEXT, "+
				TRAINING_DATA_INTENS_3_MULTIPLIER + " FLOAT, "+
				TRAINING_DATA_USER + " INTEGER NOT NULL DEFAULT 0, "+
				"new INT NOT NULL DEFAULT 0, last_update INT NOT NULL DEFAULT 0, synchronized INT NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0 " +","+
				TRAINING_DATA_ALT_UNIT + " TEXT NOT NULL DEFAULT '', " +
				TRAINING_DATA_ALT_UNIT_DELTA + " INT NOT NULL DEFAULT 0, " +
				TRAINING_DATA_ALT_INTERVAL + " INT NOT NULL DEFAULT 0, " +
				TRAINING_DATA_ALT_ENERGY + " FLOAT NOT NULL DEFAULT 0, " +
				TRAINING_DATA_ALT_DEFAULT + " INT NOT NULL DEFAULT 0, " +
				TRAINING_DATA_ALT_USE_INTENSITY + " INT NOT NULL DEFAULT 0, " +
				TRAINING_DATA_DESCRIPTION + " TEXT" +
				")";
	
	private static final String ALTER_TRAININGS_ADD_USER = 
			"ALTER TABLE "+TABLE_TRAINING_DATA+ " ADD COLUMN "+TRAINING_DATA_USER+" INTEGER NOT NULL DEFAULT 0";
	
	private static final String ALTER_TRAININGS_ADD_ALT_UNIT = 
			"ALTER TABLE "+TABLE_TRAINING_DATA+ " ADD COLUMN "+TRAINING_DATA_ALT_UNIT+" TEXT NOT NULL DEFAULT ''";
	private static final String ALTER_TRAININGS_ADD_ALT_UNIT_DELTA = 
			"ALTER TABLE "+TABLE_TRAINING_DATA+ " ADD COLUMN "+TRAINING_DATA_ALT_UNIT_DELTA+" INT NOT NULL DEFAULT 0";
	private static final String ALTER_TRAININGS_ADD_ALT_INTERVAL = 
			"ALTER TABLE "+TABLE_TRAINING_DATA+ " ADD COLUMN "+TRAINING_DATA_ALT_INTERVAL+" INT NOT NULL DEFAULT 0";
	private static final String ALTER_TRAININGS_ADD_ALT_ENERGY = 
			"ALTER TABLE "+TABLE_TRAINING_DATA+ " ADD COLUMN "+TRAINING_DATA_ALT_ENERGY+" FLOAT NOT NULL DEFAULT 0";
	private static final String ALTER_TRAININGS_ADD_ALT_DEFAULT = 
			"ALTER TABLE "+TABLE_TRAINING_DATA+ " ADD COLUMN "+TRAINING_DATA_ALT_DEFAULT+" INT NOT NULL DEFAULT 0";
	private static final String ALTER_TRAININGS_ADD_ALT_USE_INTENSITY = 
			"ALTER TABLE "+TABLE_TRAINING_DATA+ " ADD COLUMN "+TRAINING_DATA_ALT_USE_INTENSITY+" INT NOT NULL DEFAULT 0";
	private static final String ALTER_TRAININGS_ADD_DESCRIPTION = 
			"ALTER TABLE "+TABLE_TRAINING_DATA+ " ADD COLUMN "+TRAINING_DATA_DESCRIPTION+" TEXT";
	
	/**
	 * The order here is part of the contract: the Cursor constructor reads columns 0 to 18 by
	 * position, so reordering or inserting an entry shifts every field it loads.
	 */
	private static String fieldsForQuery[] = 
			new String[]{"_id",TRAINING_DATA_NAME,
					TRAINING_DATA_MAX, TRAINING_DATA_ICON, TRAINING_DATA_ENERGY,
					TRAINING_DATA_INTENS_1_NAME, TRAINING_DATA_INTENS_1_MULTIPLIER,
					TRAINING_DATA_INTENS_2_NAME, TRAINING_DATA_INTENS_2_MULTIPLIER,
					TRAINING_DATA_INTENS_3_NAME, TRAINING_DATA_INTENS_3_MULTIPLIER,
					TRAINING_DATA_USER ,
					TRAINING_DATA_ALT_UNIT, TRAINING_DATA_ALT_UNIT_DELTA,
					TRAINING_DATA_ALT_INTERVAL, TRAINING_DATA_ALT_ENERGY,
					TRAINING_DATA_ALT_DEFAULT,TRAINING_DATA_ALT_USE_INTENSITY,
					TRAINING_DATA_DESCRIPTION};
	
	/**
	 * This is public and not final, so reassigning it moves the custom/built-in boundary for
	 * isCustom, clear, getNextCustomTrainingID and the load filter all at once.
	 */
	public static long CUSTOM_TRAINING_INDEX = 700;
	
	private long mID; 
	private String mName;
	private String mImageName;
	private int mEnergyInterval;
	private String mUnit;
	private int mMax;
	private float mEnergy;
	/**
	 * save stores only the first three entries; any beyond that are lost on a database round trip.
	 */
	private ArrayList<Intensity> mIntensities;
	/**
	 * Stored in user_value. save uses it to choose between markUnsync and markSync, and the load
	 * and clear queries use it to tell edited built-in rows apart.
	 */
	private boolean mUserChanged;
	
	private String mAltUnit;
	private int mAltUnitDelta;
	private int mAltEnergyInterval;
	private float mAltEnergy;
	private boolean mAltDefault;
	private boolean mAltUseIntensity;
	private String mDescription;
	
	/**
	 * The no-element constructor starts the multiplier at 1, the same value save writes for an
	 * empty slot.
	 */
	public static class Intensity{
		private Training mTraining;
		private String mName;
		public void setName(String aName) {
			mName = aName;
		}
		public void setMultiplier(float aMultiplier) {
			mMultiplier = aMultiplier;
		}

		private float mMultiplier;
		
		public Intensity(Training aTraining){
			mTraining = aTraining;
			mMultiplier = 1f;
		}
		
		public Intensity(Training aTraining, String aName, float aMultiplier){
			mTraining = aTraining;
			mName = aName;
			mMultiplier = aMultiplier;
		}
		
		/**
		 * If the multiplier attribute is missing or not a number, parseFloat throws and the
		 * exception is swallowed. The name stays set and the multiplier stays at the float default
		 * 0.
		 */
		public Intensity(Training aTraining, Element aElement){
			try{
				mTraining = aTraining;
				mName = new String(aElement.getAttribute("name"));
				mMultiplier = Float.parseFloat(aElement.getAttribute("multiplier"));
			}catch(Exception e){
				
			}
		}
		
		public Training getTraining() {
			return mTraining;
		}
		public String getName() {
			return mName;
		}
		public float getMultiplier() {
			return mMultiplier;
		}
	}
	
	/**
	 * Neither unit nor energy interval is stored in the table, so trainings loaded from a cursor
	 * always carry the default unit and an interval of 60.
	 */
	private void setDefaultValues(Context aContext){
		mImageName = "tr_run";
		mMax = 60;
		mUnit = aContext.getString(R.string.default_training_unit);
		mEnergyInterval = 60;
		mIntensities = new ArrayList<Training.Intensity>();
	}
	
	public Training(Context aContext){
		setDefaultValues(aContext);
	}
	
	public Training(Cursor aCursor, Context aContext){
		setDefaultValues(aContext);
		mID = aCursor.getLong(0);
		mName = aCursor.getString(1);
		mMax = aCursor.getInt(2);
		mImageName = aCursor.getString(3);
		mEnergy = aCursor.getFloat(4);
		String int1Name = aCursor.getString(5);
		// A null or empty name marks an unused slot. save writes an empty name for missing
		// intensities, so those slots are dropped again on reload.
		if (int1Name!=null&&!int1Name.equals("")){
			Intensity int1 = new Intensity(this, int1Name, aCursor.getFloat(6));
			mIntensities.add(int1);
		}
		String int2Name = aCursor.getString(7);
		if (int2Name!=null&&!int2Name.equals("")){
			Intensity int2 = new Intensity(this, int2Name, aCursor.getFloat(8));
			mIntensities.add(int2);
		}
		String int3Name = aCursor.getString(9);
		if (int3Name!=null&&!int3Name.equals("")){
			Intensity int3 = new Intensity(this, int3Name, aCursor.getFloat(10));
			mIntensities.add(int3);
		}
		
		mUserChanged = aCursor.getInt(11) != 0;
		
		mAltUnit = aCursor.getString(12);
		mAltUnitDelta = aCursor.getInt(13);
		mAltEnergyInterval = aCursor.getInt(14);
		mAltEnergy = aCursor.getFloat(15);
		mAltDefault = aCursor.getInt(16) != 0;
		mAltUseIntensity = aCursor.getInt(17) != 0;
		mDescription = aCursor.getString(18);
	}
	
	public void setName(String aName) {
		mName = aName;
	}

	public void setEnergy(float aEnergy) {
		mEnergy = aEnergy;
	}

	public void setID(long aID) {
		mID = aID;
	}

	/**
	 * No defaults are set here. Any exception aborts the rest of the parse silently and leaves
	 * later fields at Java defaults; for example, a missing properties element leaves mIntensities
	 * null, which getIntensities tolerates.
	 */
	public Training(Element aElement){
		try{
			mID = Long.parseLong(aElement.getAttribute("id"));
			mName = new String(aElement.getAttribute("name"));
			mImageName = aElement.getAttribute("icon");
			mMax = Integer.parseInt(aElement.getAttribute("max"));
			Element prop = (Element)aElement.getElementsByTagName("properties").item(0);
			mEnergyInterval = Integer.parseInt(prop.getAttribute("in"));
			mUnit = prop.getAttribute("unit");
			mEnergy = 
				Float.parseFloat
					(((Element)prop.getElementsByTagName("energy").item(0)).getAttribute("value"));
			mIntensities = new ArrayList<Training.Intensity>();
			NodeList intens = aElement.getElementsByTagName("intensity");
			for (int i=0; i<intens.getLength(); i++){
				mIntensities.add(new Intensity(this, (Element)intens.item(i)));
			}
			// The alt element is optional; when it is absent the alt fields stay false, 0 or null.
			intens = aElement.getElementsByTagName("alt");
			if (intens != null && intens.getLength() > 0){
				Element elem = (Element)intens.item(0);
				mAltUnit = elem.getAttribute("unit");
				mAltUnitDelta = Integer.parseInt(elem.getAttribute("delta"));
				mAltEnergyInterval = Integer.parseInt(elem.getAttribute("in"));
				mAltDefault = Integer.parseInt(elem.getAttribute("default")) != 0;
				// From here on, elem points to the energy child of alt, so useMultiplier is read
				// from that child. A missing or non-numeric value falls back to false.
				elem = (Element)elem.getElementsByTagName("energy").item(0);
				mAltEnergy = Float.parseFloat(elem.getAttribute("value"));
				try{
					mAltUseIntensity = Integer.parseInt(elem.getAttribute("useMultiplier")) != 0;
				}catch (Exception e){
					mAltUseIntensity = false;
				}
			}
			// Only the first description element is used, and its whole text content is taken.
			intens = aElement.getElementsByTagName("description");
			if (intens != null && intens.getLength() > 0){
				Element elem = (Element)intens.item(0);
				mDescription = elem.getTextContent(); 
			}
	}catch(Exception e){
		
	}
}

	public long getID(){
		return mID;
	}
	public String getName() {
		return mName;
	}
	public int getEnergyInterval() {
		return mEnergyInterval;
	}
	public String getUnit() {
		return mUnit;
	}
	public int getMax() {
		return mMax;
	}
	public float getEnergy() {
		return mEnergy;
	}
	public String getImageName() {
		return mImageName;
	}
	public String getAltUnit() {
		return mAltUnit;
	}
	public int getAltUnitDelta() {
		return mAltUnitDelta;
	}
	public int getAltEnergyInterval() {
		return mAltEnergyInterval;
	}
	public float getAltEnergy() {
		return mAltEnergy;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String aDescription) {
		mDescription = aDescription;
	}
	public boolean isAltDefault(){
		return mAltDefault;
	}
	public boolean useAltIntensity(){
		return mAltUseIntensity;
	}
	/**
	 * getIdentifier returns 0 when no drawable with that name exists, so both a null name and an
	 * unknown name fall back to no_image.
	 */
	public int getImageId(Context aContext){
		if (mImageName == null){
			return R.drawable.no_image;
		}
		int score = aContext.getResources().
				getIdentifier(mImageName, "drawable", aContext.getPackageName());
		if (score == 0){
			score = R.drawable.no_image;
		}
		return score;
	}

	/**
	 * Returns a new list, so callers can add or remove entries without touching this training; the
	 * Intensity objects themselves are still shared.
	 */
	public ArrayList<Intensity> getIntensities(){
		if (mIntensities != null){
			return new ArrayList<Training.Intensity>(mIntensities);
		}else{
			return new ArrayList<Training.Intensity>();
		}
	}
	
	/**
	 * With the boundary at 700, ID 700 is custom and ID 699 is built-in.
	 */
	public boolean isCustom(){
		return mID >= CUSTOM_TRAINING_INDEX;
	}

	public void setUserChanged(boolean aValue){
		mUserChanged = aValue;
	}
	
	public boolean isUserChanged(){
		return mUserChanged;
	}
	
	/**
	 * Starts from the context defaults, then overwrites every field. The intensity list is a
	 * shallow copy: the cloned Intensity objects still refer to the original training through
	 * getTraining.
	 */
	public Training clone(Context aContext) {
		Training result = new Training(aContext);
		
		result.mID = mID; 
		result.mName = mName;
		result.mImageName = mImageName;
		result.mEnergyInterval = mEnergyInterval;
		result.mUnit = mUnit;
		result.mMax = mMax;
		result.mEnergy = mEnergy;
		result.mIntensities = (ArrayList<Intensity>)mIntensities.clone();
		
		result.mUserChanged = mUserChanged;
		result.mAltDefault = mAltDefault;
		result.mAltEnergy = mAltEnergy;
		result.mAltEnergyInterval = mAltEnergyInterval;
		result.mAltUnit = mAltUnit;
		result.mAltUnitDelta = mAltUnitDelta;
		result.mAltUseIntensity = mAltUseIntensity;
		result.mDescription = mDescription;
		return result;
	}

	public static void createTable(SQLiteDatabase aDb) {
		aDb.execSQL(CREATE_TRAINING_DATA);
	}
	
	public static void alterAddUser(SQLiteDatabase aDb) {
		aDb.execSQL(ALTER_TRAININGS_ADD_USER);
	}
	
	public static void alterAddAltUnits(SQLiteDatabase aDb) {
		aDb.execSQL(ALTER_TRAININGS_ADD_ALT_UNIT);
		aDb.execSQL(ALTER_TRAININGS_ADD_ALT_UNIT_DELTA);
		aDb.execSQL(ALTER_TRAININGS_ADD_ALT_INTERVAL);
		aDb.execSQL(ALTER_TRAININGS_ADD_ALT_ENERGY);
		aDb.execSQL(ALTER_TRAININGS_ADD_ALT_DEFAULT);
		aDb.execSQL(ALTER_TRAININGS_ADD_ALT_USE_INTENSITY);
	}
	
	public static void alterAddDescription(SQLiteDatabase aDb) {
		aDb.execSQL(ALTER_TRAININGS_ADD_DESCRIPTION);
	}
	
	/**
	 * queryNumEntries counts every row, including rows flagged as deleted.
	 */
	public static long getTrainingsCount() {
		return DatabaseUtils.queryNumEntries(History.getInstance().getDatabase(), TABLE_TRAINING_DATA);
	}

	/**
	 * REPLACE keyed on _id deletes any conflicting row and inserts a new one. Columns not put
	 * here, such as deleted, therefore take their defaults, so saving a removed training brings it
	 * back with deleted = 0.
	 */
	public void save(){
		ContentValues cv = new ContentValues();
		cv.put("_id", getID());
		cv.put(TRAINING_DATA_NAME, getName());
		cv.put(TRAINING_DATA_MAX, getMax());
		cv.put(TRAINING_DATA_ICON, getImageName());
		cv.put(TRAINING_DATA_ENERGY, getEnergy());
		cv.put(TRAINING_DATA_USER, isUserChanged() ? 1 : 0);
		
		cv.put(TRAINING_DATA_ALT_UNIT, mAltUnit);
		cv.put(TRAINING_DATA_ALT_UNIT_DELTA, mAltUnitDelta);
		cv.put(TRAINING_DATA_ALT_INTERVAL, mAltEnergyInterval);
		cv.put(TRAINING_DATA_ALT_ENERGY, mAltEnergy);
		cv.put(TRAINING_DATA_ALT_DEFAULT, mAltDefault ? 1 : 0);
		cv.put(TRAINING_DATA_ALT_USE_INTENSITY, mAltUseIntensity ? 1 : 0);
		cv.put(TRAINING_DATA_DESCRIPTION, mDescription);
		// The intensities go into three fixed slots. With two intensities, get(2) throws
		// IndexOutOfBoundsException, so slot 3 gets the name "" and multiplier 1, which the Cursor
		// constructor then skips.
		try{
			Intensity intens = getIntensities().get(0);
			cv.put(TRAINING_DATA_INTENS_1_NAME, intens.getName());
			cv.put(TRAINING_DATA_INTENS_1_MULTIPLIER, intens.getMultiplier());
		}catch (IndexOutOfBoundsException ex){
			cv.put(TRAINING_DATA_INTENS_1_NAME, "");
			cv.put(TRAINING_DATA_INTENS_1_MULTIPLIER, 1);
		}
	
		try{
			Intensity intens = getIntensities().get(1);
			cv.put(TRAINING_DATA_INTENS_2_NAME, intens.getName());
			cv.put(TRAINING_DATA_INTENS_2_MULTIPLIER, intens.getMultiplier());
		}catch (IndexOutOfBoundsException ex){
			cv.put(TRAINING_DATA_INTENS_2_NAME, "");
			cv.put(TRAINING_DATA_INTENS_2_MULTIPLIER, 1);
		}
		
		try{
			Intensity intens = getIntensities().get(2);
			cv.put(TRAINING_DATA_INTENS_3_NAME, intens.getName());
			cv.put(TRAINING_DATA_INTENS_3_MULTIPLIER, intens.getMultiplier());
		}catch (IndexOutOfBoundsException ex){
			cv.put(TRAINING_DATA_INTENS_3_NAME, "");
			cv.put(TRAINING_DATA_INTENS_3_MULTIPLIER, 1);
		}
		// Edited rows go through markUnsync and unedited ones through markSync; both come from
		// SyncRecord and fill in the sync columns of cv.
		if (isUserChanged()){
			markUnsync(cv);
		}else{
			markSync(cv);
		}
		cv.put("new", 0);
		History.getInstance().getDatabase().replace(TABLE_TRAINING_DATA, null, cv);
		SyncEngine.getInstance().requestSync(TABLE_TRAINING_DATA);
	}
	
	public static void saveTrainingData(ArrayList<Training> aSource){
		for (Training ti : aSource){
			ti.save();
		}
		
	}
	/**
	 * With aLoadUserChanged false, every non-deleted row is appended. With it true, only custom or
	 * user-edited rows are queried. Custom rows are appended, and each edited built-in row
	 * replaces the entry with the same ID at the same index in aTarget, or is dropped if there is
	 * none. For example, if aTarget holds ID 5 at index 2, the edited row 5 takes index 2.
	 */
	public static void loadTrainingDataFromDb(ArrayList<Training> aTarget,
			Context aContext, boolean aLoadUserChanged) {
		String where = "deleted = 0";
		if (aLoadUserChanged){
			where += " AND (_id >= "+CUSTOM_TRAINING_INDEX+" OR "+TRAINING_DATA_USER+"=1)";
		}
		Cursor cursor = History.getInstance().getDatabase().query(TABLE_TRAINING_DATA, 
				Training.fieldsForQuery, where, null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Training ti  = new Training(cursor, aContext);
			if (!aLoadUserChanged || !ti.isUserChanged()|| ti.isCustom()){
				aTarget.add(ti);
			}else{
				for (int i=0; i<aTarget.size(); i++){
					if (aTarget.get(i).getID() == ti.getID()){
						aTarget.remove(i);
						aTarget.add(i, ti);
						break;
					}
				}
			}
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * MAX(_id) covers every row, including soft-deleted ones, so their IDs are not reused. A
	 * maximum of 650 yields 700, and a maximum of 712 yields 713.
	 */
	public static long getNextCustomTrainingID(){
		SQLiteStatement statement = History.getInstance().getDatabase().compileStatement("SELECT MAX(_id) FROM "+
				TABLE_TRAINING_DATA);
		long max;
		try{
			max = statement.simpleQueryForLong();
		}finally{
			statement.close();
		}
		if (max < CUSTOM_TRAINING_INDEX){
			max = CUSTOM_TRAINING_INDEX;
		}else{
			max++;
		}
		return max;
	}
	
	/**
	 * Returns null when no row matches. Rows flagged as deleted are still found, because the query
	 * does not filter on deleted.
	 */
	public static Training getTrainingById(int aId){
		String[] selectionArgs = new String[]{""+aId};
		Cursor cursor = History.getInstance().getDatabase().query(TABLE_TRAINING_DATA,
				fieldsForQuery, "_id= ?",  
				selectionArgs, null, null, null);
		
		if (cursor.moveToFirst()){
			Training result = new Training(cursor, History.getInstance().getContext());
			cursor.close();
			return result;
		}else{
			cursor.close();
			return null;
		}
	}
	
	/**
	 * Physically deletes only built-in rows that the user has not edited; custom trainings and
	 * edited built-in rows survive.
	 */
	public static void clear() {
		String where = "_id" + " < "+CUSTOM_TRAINING_INDEX+
				" AND "+ TRAINING_DATA_USER +"=0";
		History.getInstance().getDatabase().delete(TABLE_TRAINING_DATA, where, null);		
	}
	
	/**
	 * Dependent records go first, then the row is only flagged as deleted so the sync engine can
	 * still see it. The deleted = 0 guard makes a second call update no rows.
	 */
	public void remove() {
		TrainingRecord.deleteByTrainingID(getID());
		ContentValues cv = new ContentValues();
		markUnsync(cv);
		cv.put("deleted", 1);
		History.getInstance().getDatabase().update(TABLE_TRAINING_DATA, cv, 
				"deleted = 0 AND _id = "+mID, null);
		SyncEngine.getInstance().requestSync(TABLE_TRAINING_DATA);
	}

	public static void alterAddSyncData(SQLiteDatabase aDb) {
		SyncRecord.alterAddSyncData(aDb, TABLE_TRAINING_DATA);
	}
	
	public static String getTableName(){
		return TABLE_TRAINING_DATA;
	};
	/**
	 * The alt-unit and description columns are not listed, although save writes them.
	 */
	@Override
	public String[] syncColumns() {
		return new String[]{
				TRAINING_DATA_NAME,
				TRAINING_DATA_MAX,
				TRAINING_DATA_ICON,
				TRAINING_DATA_ENERGY,
				TRAINING_DATA_INTENS_1_NAME,
				TRAINING_DATA_INTENS_1_MULTIPLIER,
				TRAINING_DATA_INTENS_2_NAME,
				TRAINING_DATA_INTENS_2_MULTIPLIER,
				TRAINING_DATA_INTENS_3_NAME,
				TRAINING_DATA_INTENS_3_MULTIPLIER,
				TRAINING_DATA_USER};
	}
	@Override
	public String tableName() {
		return TABLE_TRAINING_DATA;
	}
	

}
