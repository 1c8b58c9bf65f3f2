/*
 * Client for a food server: search and load build JSON POST bodies and pass them to
 * genericRequest, which posts to an fcgi endpoint, requires HTTP 200 and a "status" other than
 * "error", and returns the parsed object. parseFoodArray turns its "foods" array into Food
 * objects. loadMissingFoods finds food ids used by dishitems but absent from the foods table,
 * fetches them through load, then registers and saves each one. getInstance creates the single
 * instance on its first call.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.utils.LanguageUtils;
import ru.ellenor.caloriecounter.utils.Utils;

public class OnlineSearch
{
	private static OnlineSearch mInstance=null;
	private static final String SERVER_HOST="sync.example";
	private static final String SEARCH_METHOD="searchFood";
	private static final String LOAD_METHOD="loadFood";
	
	private OnlineSearch() {}
	
	public static OnlineSearch getInstance()
	{
		if (mInstance==null)
			mInstance=new OnlineSearch();
		
		return mInstance;
	}
	
	private String createUrl(String method)
	{
		// Builds an https address from SERVER_HOST, the "/fcgi-bin/" path and the method name
		// followed by ".fcgi".
		return "https://"+SERVER_HOST+"/fcgi-bin/"+method+".fcgi";
	}
	
	/**
	 * Any status other than 200 throws, as does a body whose "status" is "error"; a body with no
	 * "status" key makes getString throw a JSONException.
	 */
	private JSONObject genericRequest(String url, String postData) throws Exception
	{
		HttpClient client=new DefaultHttpClient(Utils.getOptimizedHttpParams());
		try
		{
		HttpPost request=new HttpPost(url);
		request.setEntity(new StringEntity(postData,"UTF-8"));
    	HttpResponse response=client.execute(request);	    	
    	HttpEntity entity=response.getEntity();
    	
    	if (response.getStatusLine().getStatusCode()==200 /*HTTP/1.1 200 OK*/)
    	{
    		String body=EntityUtils.toString(entity);
    		JSONObject responseOb=new JSONObject(body);
    		Log.d("OnlineSearch",body);
    		
    		if (!responseOb.getString("status").equals("error"))
    		{
    			return responseOb;
    		}
    		else
    			throw new Exception("Error response from server");
    	}
    	else
    		throw new Exception("Wrong status code from server");
		}
		finally
		{
			// Runs on every path, including thrown errors, so each request's client is shut down
			// after use.
			client.getConnectionManager().shutdown();
		}
	}
	
	public ArrayList<Food> search(String what, String language) throws Exception
	{
		String url=createUrl(SEARCH_METHOD);
		
		// The query passes through Utils.JsonEscape; the language code is inserted as given.
		String postData=
			"{\n"+
			"\"lang\": \""+language+"\",\n"+	
			"\"q\": \""+Utils.JsonEscape(what)+"\"\n"+
			" }";
		
		return parseFoodArray(genericRequest(url,postData));
	}

	private ArrayList<Food> parseFoodArray(JSONObject responseOb) throws Exception
	{
		ArrayList<Food> result=new ArrayList<Food>();
		
		JSONArray foods=responseOb.getJSONArray("foods");
		
		if (foods==null)
			throw new Exception("Failed to get foods info from array");
		
		// Each element becomes a Food built from its JSON object and the context held by
		// Configuration.
		for (int i=0;i<foods.length();i++)
		{
			JSONObject foodOb=foods.getJSONObject(i);
			Food food=
				new Food(Configuration.getInstance().getContext(),foodOb);
			result.add(food);
		}
		
		return result;
	}

	public ArrayList<Food> load(List<Long> ids, String language) throws Exception
	{
		String url=createUrl(LOAD_METHOD);
		
		String values="";
		
		// Joins the ids with commas and no trailing comma, for example 5, 12, 40 gives "5,12,40";
		// an empty list gives an empty "ids" array.
		for (int i=0;i<ids.size();i++)
		{
			values=values+String.valueOf(ids.get(i));
			
			if (i<ids.size()-1)
				values=values+",";
		}
			
		String postData=
			"{\n"+
			"\"lang\": \""+language+"\",\n"+
			"\"ids\": ["+values+"]}";
		
		return parseFoodArray(genericRequest(url,postData));
	}
	
	public boolean loadMissingFoods(Context context)
	{
		SQLiteDatabase db=History.getInstance().getDatabase();
	
		// The LEFT JOIN leaves foods._id NULL for dish items whose food row is absent, so this
		// yields each missing food id once.
		Cursor cursor=
			db.rawQuery(
				"SELECT DISTINCT dishitems.foodid FROM dishitems"+
				" LEFT JOIN foods ON dishitems.foodid=foods._id"+ 
				" WHERE foods._id IS NULL",null);
		
		ArrayList<Long> ids=new ArrayList<Long>();
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and ids stays empty.
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast())
		{
			ids.add(Long.valueOf(cursor.getLong(0)));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		// False means nothing was missing or the request failed; the failure's exception is
		// dropped.
		if (ids.size()==0)
			return false;
		
		ArrayList<Food> loadedFoods;
		
		try
		{
			loadedFoods=load(ids,LanguageUtils.getLanguage(context));
		}
		catch (Exception e)
		{
			return false;
		}
		
		
		for (int i=0;i<loadedFoods.size();i++)
		{
			// Each food is filed under its own category id, and kept, so it is not fetched again.
			Configuration.getInstance().addFoodToList(
					loadedFoods.get(i),loadedFoods.get(i).getCategory().getID());
			loadedFoods.get(i).save(loadedFoods.get(i).getCategory().getID(),true);
		}
		
		// True only after every fetched food has been registered and saved.
		return true;
	}
}
