/*
 * Keeps one summary row per calendar day in the dayinfo table: planned and consumed food calories,
 * planned and done training calories, and consumed proteins, fats and carbs. Instances are built
 * with the no-argument constructor or from a query cursor, then written with add, update or
 * delete, which also set the sync flags through markUnsync from SyncRecord. The static
 * updateAfterChanging methods recompute a day's consumed totals from the dishes and trainings
 * tables, optionally creating that day's row first through initInRange.
 */
package ru.ellenor.caloriecounter.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.sync.SyncRecord;

public class DayInfo extends SyncRecord implements Record {
	
	/**
	 * Stays -1 until add gets a row id; update and delete match rows by this id.
	 */
	private long	 mID 					      = -1;
	private Date     mTimestamp 		      ;		
	private int		 mProgramId 		      = 1;
	private int		 mProgramDayId;
	private int		 mFoodCaloriesPlanned;
	private int		 mTrainingCaloriesPlanned;
	private int		 mFoodCaloriesConsumed;
	private int	     mTrainingCaloriesDone;
	private float    mProteins;
	private float    mFats;
	private float    mCarbs;
	
	
	public DayInfo(){
		mTimestamp         = Calendar.getInstance().getTime();
		mProgramId         = 1;
	}
	
	/**
	 * Reads columns by position, so the cursor must have the column order built in
	 * getDayInfo(Calendar, Calendar): _id, timestamp, program id, program day id, food planned,
	 * food consumed, training planned, training done, proteins, fats, carbs. The table's own
	 * column order differs, so a raw "SELECT *" cursor would fill the wrong fields.
	 */
	public DayInfo(Cursor cursor){
		super();
		setID                     ( cursor.getLong ( 0) );
		setTimestamp              ( new Date(cursor.getLong ( 1) ) );
		setProgramId              ( cursor.getInt  ( 2) );
		setProgramDayId           ( cursor.getInt  ( 3) );
		setFoodCaloriesPlanned    ( cursor.getInt  ( 4) );
		setFoodCaloriesConsumed   ( cursor.getInt  ( 5) );
		setTrainingCaloriesPlanned( cursor.getInt  ( 6) );
		setTrainingCaloriesDone   ( cursor.getInt  ( 7) );
		setProteins               ( cursor.getFloat( 8) );
		setFats                   ( cursor.getFloat( 9) );
		setCarbs                  ( cursor.getFloat(10) );
	}
	
	public long getID() {
		return mID;
	}

	public void setID( long id ) {
		this.mID = id;
	}

	@Override
	public Date getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.mTimestamp = timestamp;
	}

	public int getProgramId() {
		return mProgramId;
	}

	public void setProgramId(int programId) {
		this.mProgramId = programId;
	}

	public int getProgramDayId() {
		return mProgramDayId;
	}

	public void setProgramDayId(int programDayId) {
		this.mProgramDayId = programDayId;
	}

	public int getFoodCaloriesPlanned() {
		return mFoodCaloriesPlanned;
	}

	public void setFoodCaloriesPlanned(int foodCaloriesPlanned) {
		this.mFoodCaloriesPlanned = foodCaloriesPlanned;
	}

	public int getTrainingCaloriesPlanned() {
		return mTrainingCaloriesPlanned;
	}

	public void setTrainingCaloriesPlanned(int trainingCaloriesPlanned) {
		this.mTrainingCaloriesPlanned = trainingCaloriesPlanned;
	}

	public int getFoodCaloriesConsumed() {
		return mFoodCaloriesConsumed;
	}

	public void setFoodCaloriesConsumed(int foodCaloriesConsumed) {
		this.mFoodCaloriesConsumed = foodCaloriesConsumed;
	}

	public int getTrainingCaloriesDone() {
		return mTrainingCaloriesDone;
	}

	public void setTrainingCaloriesDone(int trainingCaloriesDone) {
		this.mTrainingCaloriesDone = trainingCaloriesDone;
	}

	public void setProteins(float proteins) {
		this.mProteins = proteins;
	}

	public float getProteins(){
		return mProteins;
	}

	public void setFats(float fats) {
		this.mFats = fats;
	}
	
	public float getFats() {
		return mFats;
	}

	public void setCarbs(float carbs) {
		this.mCarbs = carbs;
	}

	public float getCarbs() {
		return mCarbs;
	}
	
	private final static String TABLE_DAYINFO = "dayinfo";
	private final static String DAYINFO_DAY = "day";
	private final static String DAYINFO_PROGRAMID = "programid";
	private final static String DAYINFO_PROGRAMDAYID = "programdayid";
	private final static String DAYINFO_FOODCALPLANNED = "foodcaloriesplanned";
	private final static String DAYINFO_TRAININGCALPLANNED = "trainingcaloriesplanned";
	private final static String DAYINFO_FOODCALCONSUMED = "foodcaloriesconsumed";
	private final static String DAYINFO_TRAININGSCALDONE = "trainingcaloriesdone";
	private final static String DAYINFO_PROTEINS = "proteins";
	private final static String DAYINFO_FATS = "fats";
	private final static String DAYINFO_CARBS = "carbs";
	
	/**
	 * The day column is UNIQUE, so the table can hold at most one row per yyyy-MM-dd date, deleted
	 * rows included; new, last_update, synchronized and deleted are bookkeeping columns for sync
	 * and soft deletion.
	 */
	private final static String CREATE_DAYINFO = "CREATE TABLE IF NOT EXISTS " + TABLE_DAYINFO + 
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"timestamp INTEGER NOT NULL, " +
			DAYINFO_DAY + " DATE NOT NULL UNIQUE, " +
			DAYINFO_PROGRAMID + " INTEGER NOT NULL DEFAULT 0, " + 
			DAYINFO_PROGRAMDAYID + " INTEGER NOT NULL DEFAULT 0, " +
			DAYINFO_FOODCALPLANNED + " INTEGER NOT NULL DEFAULT 0, " +
			DAYINFO_FOODCALCONSUMED + " INTEGER NOT NULL DEFAULT 0, " +
			DAYINFO_TRAININGCALPLANNED + " INTEGER NOT NULL DEFAULT 0, " +
			DAYINFO_TRAININGSCALDONE + " INTEGER NOT NULL DEFAULT 0, "+ 
			DAYINFO_PROTEINS + " FLOAT NOT NULL DEFAULT 0, " +
			DAYINFO_FATS + " FLOAT NOT NULL DEFAULT 0, " +
			DAYINFO_CARBS + " FLOAT NOT NULL DEFAULT 0, " +
			"new INT NOT NULL DEFAULT 0, " +
			"last_update INT NOT NULL DEFAULT 0, " +
			"synchronized INT NOT NULL DEFAULT 0, " +
			"deleted INT NOT NULL DEFAULT 0 );"; 

	public static void createTable(SQLiteDatabase db){
		db.execSQL(CREATE_DAYINFO);
	}
	
	/**
	 * Dropping the table discards every stored day before the empty table is created again.
	 */
	public static void reCreateTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DAYINFO);
		db.execSQL(CREATE_DAYINFO);
	}
	
	/**
	 * Returns false when the insert fails, for example when a row already exists for the same day,
	 * because the UNIQUE day column rejects it; mID is then left unchanged.
	 */
	public boolean add() {
		ContentValues values = new ContentValues();
		values.put( "timestamp", getTimestamp().getTime() ); 
		// The day key is the timestamp formatted in the device's default time zone, so two
		// timestamps on the same local date map to the same row.
		values.put( DAYINFO_DAY, new SimpleDateFormat("yyyy-MM-dd").format(getTimestamp()) ); 
		values.put( DAYINFO_PROGRAMID, getProgramId() ); 
		values.put( DAYINFO_PROGRAMDAYID, getProgramDayId() ); 
		values.put( DAYINFO_FOODCALPLANNED, getFoodCaloriesPlanned() ); 
		values.put( DAYINFO_FOODCALCONSUMED, getFoodCaloriesConsumed() ); 
		values.put( DAYINFO_TRAININGCALPLANNED, getTrainingCaloriesPlanned() ); 
		values.put( DAYINFO_TRAININGSCALDONE, getTrainingCaloriesDone() ); 
		values.put( DAYINFO_PROTEINS, getProteins() ); 
		values.put( DAYINFO_FATS, getFats() ); 
		values.put( DAYINFO_CARBS, getCarbs() ); 
		markUnsync(values);
		// Flags the row as created locally, as opposed to update, which resets the flag to 0.
		values.put("new", 1);
	  	long ID = History.getInstance().getDatabase().insert(TABLE_DAYINFO, null, values);
	  	if ( ID != -1 ) {
	  		setID(ID);
	  		return true;
	  	}
	  	return false;
	}
	
	/**
	 * Soft delete: the row stays in the table with deleted=1, which the queries in this class
	 * skip. Because the row is not removed, its day stays taken and a later add for that date
	 * fails.
	 */
	public void delete() {
		ContentValues values = new ContentValues();
		markUnsync(values);
		values.put("deleted", 1);
		History.getInstance().getDatabase().update( 
				TABLE_DAYINFO, values, "_id=?", new String[] {String.valueOf(getID())});
	}

	/**
	 * Returns false when no row has this _id, which includes an object that was never added and
	 * still has the id -1.
	 */
	public boolean update() {
		ContentValues values = new ContentValues();
		values.put( "timestamp", getTimestamp().getTime() ); 
		values.put( DAYINFO_DAY, new SimpleDateFormat("yyyy-MM-dd").format(getTimestamp()) ); 
		values.put( DAYINFO_PROGRAMID, getProgramId() ); 
		values.put( DAYINFO_PROGRAMDAYID, getProgramDayId() ); 
		values.put( DAYINFO_FOODCALPLANNED, getFoodCaloriesPlanned() ); 
		values.put( DAYINFO_FOODCALCONSUMED, getFoodCaloriesConsumed() ); 
		values.put( DAYINFO_TRAININGCALPLANNED, getTrainingCaloriesPlanned() ); 
		values.put( DAYINFO_TRAININGSCALDONE, getTrainingCaloriesDone() ); 
		values.put( DAYINFO_PROTEINS, getProteins() ); 
		values.put( DAYINFO_FATS, getFats() ); 
		values.put( DAYINFO_CARBS, getCarbs() ); 
		markUnsync(values);
		values.put("new", 0);
	  	return History.getInstance().getDatabase().update
	  			( TABLE_DAYINFO, values, "_id=?", new String[] {String.valueOf(getID())})>0;
	}
	
	public static List<DayInfo> getDayInfo(
			Calendar timestampFirst, Calendar timestampLast){
		List<DayInfo> infos = new ArrayList<DayInfo>();
		String[] columns = new String[] { "_id", "timestamp",
					DAYINFO_PROGRAMID,
					DAYINFO_PROGRAMDAYID,
					DAYINFO_FOODCALPLANNED,
					DAYINFO_FOODCALCONSUMED,
					DAYINFO_TRAININGCALPLANNED,
					DAYINFO_TRAININGSCALDONE,
					DAYINFO_PROTEINS,
					DAYINFO_FATS,
					DAYINFO_CARBS
		};
		// Both ends are widened to whole days by History.getStartTime and History.getEndTime, so
		// passing the same Calendar twice returns that single day's row.
		Cursor cursor = History.getInstance().getDatabase().query(
				TABLE_DAYINFO, columns,
	  			"deleted = 0 AND timestamp >= ? AND timestamp <= ?",
				new String[] { "" + History.getStartTime(timestampFirst).getTime(),
					""   + History.getEndTime(timestampLast).getTime() }, null,
				null, "timestamp ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DayInfo info = new DayInfo(cursor);
			infos.add(info);
			cursor.moveToNext();
		}
		cursor.close();
		return infos;
	}

	/**
	 * Returns null when the day has no row or only a deleted one; if more than one row matched,
	 * the earliest by timestamp would be returned.
	 */
	public static DayInfo getDayInfo(Calendar timestamp){
		List<DayInfo> dayInfos = getDayInfo(timestamp, timestamp);
		if (dayInfos.size() == 0) return null;
		return dayInfos.get(0);
	}
	
	/**
	 * Works on a clone so the caller's Calendar is not advanced. Each step inserts a row stamped
	 * with the current time of day; days that already have a row are left as they are because add
	 * fails on them. For example, the 1st to the 3rd makes three insert attempts.
	 */
	public static void initInRange(Calendar timestampStart, Calendar timestampFinish){
		timestampStart = (Calendar) timestampStart.clone();
		while(!timestampStart.after(timestampFinish)){
			DayInfo info = new DayInfo();
			info.setTimestamp(timestampStart.getTime());
			info.add();
			timestampStart.add(Calendar.DAY_OF_MONTH, 1);
		}
	}
	
	public static void updateAfterChangingFood(Date day, boolean init){
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		updateAfterChangingFood(cal, init);
	}
	
	/**
	 * With init false, a day that has no row is not created, and the final UPDATE changes nothing.
	 */
	public static void updateAfterChangingFood(Calendar day, boolean init){
		if(init) initInRange(day, day);
		// Food amounts are summed per 100 units of item size: an item of size 250 with energy 80
		// contributes 250 * 80 / 100 = 200. Only unplanned, undeleted items of undeleted dishes
		// with eating >= 0 are counted. The WHERE conditions on dishitems and foods also drop
		// dishes that have no items.
		String sql = "SELECT SUM(dishitems.size * foods.energy / 100), "
				+ "SUM(dishitems.size * foods.protein / 100), "
				+ "SUM(dishitems.size * foods.fat / 100), "
				+ "SUM(dishitems.size * foods.carbohydrate / 100) "
				+ "FROM dishs "
				+ "LEFT JOIN dishitems ON dishs._id=dishitems.dishid "
				+ "LEFT JOIN foods ON foods._id=dishitems.foodid "
				+ "WHERE dishs.timestamp >= " + History.getStartTime(day).getTime()
				+ " AND dishs.timestamp <= " + History.getEndTime(day).getTime()
				+ " AND dishs.eating >= 0 AND dishs.deleted = 0" 
				+ " AND dishitems.deleted = 0 "
				+ " AND foods.deleted = 0 AND dishitems.planned = 0";
		Cursor c = History.getInstance().getDatabase().rawQuery(sql, null);
		c.moveToFirst();
		float energy = 0;
		float protein = 0;
		float fat = 0;
		float carb = 0;
		// An aggregate query without GROUP BY yields one row even when no dishes match; this check
		// only guards the reads.
		if (!c.isAfterLast()) {
			energy = c.getFloat(0);
			protein = c.getFloat(1);
			fat = c.getFloat(2);
			carb = c.getFloat(3);
		}
		c.close();
		// Matches the row by its day string, not by _id, so the day needs no loaded object. The
		// sync flags are not touched here.
		sql = "UPDATE dayinfo SET " 
		+	DAYINFO_FOODCALCONSUMED + "=" + energy
		+	", " + DAYINFO_PROTEINS + "=" + protein
		+	", " + DAYINFO_FATS + "=" + fat
		+	", " + DAYINFO_CARBS + "=" + carb
		+	" WHERE " + DAYINFO_DAY + "="
		+	"'" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + "'";
		History.getInstance().getDatabase().execSQL(sql);
	}

	public static void updateAfterChangingTraining(Date day, boolean init){
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		updateAfterChangingTraining(cal, init);
	}

	public static void updateAfterChangingTraining(Calendar day, boolean init){
		if(init) initInRange(day, day);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
		// Zeroing first matters because the following UPDATE OR IGNORE writes SUM, which is NULL
		// when the day has no trainings; the NOT NULL column then makes that update be skipped,
		// and without this reset an old total would remain.
		String sql = "UPDATE dayinfo SET " 
		+	DAYINFO_TRAININGSCALDONE + "=0" 
		+ 	" WHERE " + DAYINFO_DAY + "="
		+	"'" + df.format(day.getTime()) + "'";
		History.getInstance().getDatabase().execSQL(sql);
		// Sum burned calories of the day's trainings, using either the per-minute
		// energy or the alternative units energy of each training type
		sql = "UPDATE OR IGNORE dayinfo SET "
		+ 	DAYINFO_TRAININGSCALDONE + "=" +
				"(" + 
					"SELECT SUM(" +
						"CASE WHEN trainings.alt_units=0 THEN "
						+ "trainings.size * trainings.multiplier * training_data.energy / 60.0" 
						+ " * 1000.0"
						+ " ELSE trainings.size * CASE WHEN training_data.alt_use_intensity=0 THEN " 
						+ 									"1 " 
						+ 									"ELSE trainings.multiplier " 
						+ 									"END " 
						+ 								" * training_data.alt_energy / training_data.alt_interval"
						+ 								" * 1000.0 " 
						+ 								"END)" +
						" FROM trainings " +
						"LEFT JOIN training_data ON training_data._id=trainings.trainingid " +
						"WHERE trainings.timestamp >= " + History.getStartTime(day).getTime() + 
						" AND trainings.timestamp <= " + History.getEndTime(day).getTime() + 
						" AND trainings.deleted = 0 AND " +
						"training_data.deleted = 0 AND trainings.planned = 0" +
					") WHERE " + DAYINFO_DAY + "='" +
				df.format(day.getTime()) + "'";
		History.getInstance().getDatabase().execSQL(sql);
	}
	
	/**
	 * Lists the data columns for sync; _id and the bookkeeping flags are not included.
	 */
	@Override
	public String[] syncColumns() {
		return new String[]{
				"timestamp",
				DAYINFO_DAY,
				DAYINFO_PROGRAMID,
				DAYINFO_PROGRAMDAYID,
				DAYINFO_FOODCALPLANNED,
				DAYINFO_FOODCALCONSUMED,
				DAYINFO_TRAININGCALPLANNED,
				DAYINFO_TRAININGSCALDONE,
				DAYINFO_PROTEINS,
				DAYINFO_FATS,
				DAYINFO_CARBS
		};
	}

	/**
	 * Deletes every row from the table, unlike delete, which only flags one row.
	 */
	public static void clear() {
		History.getInstance().getDatabase().delete(TABLE_DAYINFO, null, null);
	}
	
	public static String getTableName() {
		return TABLE_DAYINFO; 
	}
	
	@Override
	public String tableName() {
		return getTableName(); 
	}
}
