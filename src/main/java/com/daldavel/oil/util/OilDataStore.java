/*
 * Keeps per-car fuel logs in a local SQLite database and syncs them with a remote service. One
 * shared instance holds the car list, the index of the current car, and a flag that forces the
 * list to be reread after car rows are added, deleted, renamed or renumbered. Each car's records
 * are stored as one JSON array column. Loading parses that array into a list ordered by kilometer,
 * then computes per-entry consumption and a summary. Edits change the current car's list in
 * memory, and reCalcOilCost recomputes it and writes it back. Network calls post form values and
 * pass the decoded JSON result to a caller's listener.
 */
package com.daldavel.oil.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daldavel.oil.entity.CarDataEntity;
import com.daldavel.oil.entity.CarEntity;
import com.daldavel.oil.entity.OilEntity;
import com.daldavel.oil.entity.SummaryEntity;
import com.daldavel.oil.util.APOHttpRequest.OnRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OilDataStore
{
	
	/**
	 * volatile is required by the double-checked locking in getInstance, so other threads never
	 * see a partly constructed instance.
	 */
	private static volatile OilDataStore	mInstance	= null;
	private DBHelper			mDbHelper;
	private Context 			mContext;
	/**
	 * Result of DBHelper.restoreDB at construction; when true, old-format data was imported into a
	 * new car with an empty car number.
	 */
	private boolean				mIsRestoreFromOldVersion;
	private List<CarEntity>		mCarList;
	/**
	 * Index into mCarList; only setCurrentCarByIndex checks it against the list size, and the
	 * other accessors use it unchecked.
	 */
	private int					mCurCarIndex;
	/**
	 * When set, getCarList rebuilds mCarList from the database, which leaves every entity without
	 * loaded records.
	 */
	private boolean				mCarInfoChanged;
	
	/**
	 * Only the first call creates the instance with the given context; later calls ignore the
	 * argument.
	 */
	public static OilDataStore getInstance(Context context)
	{
		if (mInstance == null) {
			synchronized (OilDataStore.class) {
				if (mInstance == null) {
					mInstance = new OilDataStore(context);
				}
			}
		}
		return mInstance;
	}

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static OilDataStore getInstance() {
		return mInstance;
	}
	
	/**
	 * restoreDB must run before the helper is obtained, and restoreOldOilData needs mDbHelper, so
	 * this order matters.
	 */
	private OilDataStore(Context context)
	{
		mContext = context;
		mIsRestoreFromOldVersion = DBHelper.restoreDB(mContext);
		mDbHelper = DBHelper.getInstance(mContext);
		if (mIsRestoreFromOldVersion) {
			restoreOldOilData();
		}
	}
	
	public boolean isRestore() {
		return mIsRestoreFromOldVersion;
	}
	
	public void setIsRestore(boolean isRestore) {
		mIsRestoreFromOldVersion = isRestore;
	}
	
	/**
	 * Returns null when the key is absent or the query throws; the database is closed after every
	 * call.
	 */
	private String getStringValue(String key) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String retStr = null;
		try {
			Cursor cur = db.rawQuery("select val from tbl_settings where key = ?", 
            		new String[] { key });
            Integer num = cur.getCount();
            if (num > 0){
            	cur.moveToFirst();
	            retStr = cur.getString(0);
            }
            cur.close();
		} catch(Exception e) {
		}
		db.close();
		return retStr;
	}
	
	/**
	 * Returns -1 when the key is absent, so getFavorCarIndex gives -1 if it was never set.
	 */
	private int getIntValue(String key) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int retInt = -1;
		try {
			Cursor cur = db.rawQuery("select val from tbl_settings where key = ?", 
            		new String[] { key });
            Integer num = cur.getCount();
            if (num > 0){
            	cur.moveToFirst();
            	retInt = cur.getInt(0);
            }
            cur.close();
		} catch(Exception e) {
		}
		db.close();
		return retInt;
	}
	
	/**
	 * A null key or value writes nothing; errors are swallowed.
	 */
	private void setSettingValue(String key, String value) {
		if (key == null || value == null) {
			return;
		}
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			db.execSQL("replace into tbl_settings values (?, ?)", 
					new Object[] { key, value });
		} catch(Exception e) {
		}
		db.close();
	}
	
	private void setSettingValue(String key, int value) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			db.execSQL("replace into tbl_settings values (?, ?)", 
					new Object[] { key, value });
		} catch(Exception e) {
		}
		db.close();
	}
	
	public void setUser(String user) {
		setSettingValue("user", user);
	}
	
	public String getUser() {
		return getStringValue("user");
	}
	
	public void setPwd(String pwd) {
		setSettingValue("pwd", pwd);
	}
	
	public String getPwd() {
		return getStringValue("pwd");
	}
	
	public void setFavorCarIndex(int carIndex) {
		setSettingValue("favCar", carIndex);
	}
	
	public int getFavorCarIndex() {
		return getIntValue("favCar");
	}
	
	/**
	 * Loads the list lazily; an out-of-range index leaves the current index and car unchanged.
	 * Otherwise it reads the car's records from the database, fills in each entry's consumption,
	 * and attaches both the records and the summary to the entity.
	 */
	public void setCurrentCarByIndex(int index) {
		if (mCarList == null) {
			loadCarList();
		}
		if (index >= 0 && index < mCarList.size()) {
			mCurCarIndex = index;
			CarEntity carEntity = mCarList.get(index);
			CarDataEntity carDataEntity = loadCarData(carEntity.carNumber);
			calcOilCost(carDataEntity.oilData, carDataEntity.isOilR);
			SummaryEntity summary = calcOilCostSummary(carDataEntity.oilData, carDataEntity.isOilR);
			carEntity.carDataEntity = carDataEntity;
			carEntity.summaryEntity = summary;
		}
	}
	
	/**
	 * Rereads the records from the database, so in-memory edits that reCalcOilCost has not saved
	 * are lost.
	 */
	public void reloadCurrentCarData() {
		setCurrentCarByIndex(mCurCarIndex);
	}
	
	public int getCurCarIndex() {
		return mCurCarIndex;
	}
	
	/**
	 * Precondition: mCarList is loaded, through getCarList or setCurrentCarByIndex.
	 */
	public CarEntity getCurCarEntity() {
		// A car list loaded again holds no records: load the current car's anew.
		if (mCarList.get(mCurCarIndex).carDataEntity == null) {
			reloadCurrentCarData();
		}
		return mCarList.get(mCurCarIndex);
	}
	
	// Assigns each entry the consumption (per 100 km) of the interval between two full refuels.
	private void calcOilCost(List<OilEntity> oilData, int isOilR) {
		if (oilData == null || oilData.size() < 1) {
			return;
		}
		
		final boolean isTypeR = (isOilR == 1);
		int dataCount = oilData.size();
		
		int start = -1;
		int startMile = 0;
		float sumFuel = 0.0f;
		for (int i=0; i<dataCount; i++) {
			OilEntity oil = oilData.get(i);
			oil.oilCost = 0.0f;
			// Default mode: the sum is taken before the full check, so the closing refuel is
			// included.
			if (!isTypeR && start >= 0) {
				sumFuel += oil.quantity;
			}
			if (oil.isFull) {
				if (start >= 0) {
					int sumMile = oil.kilometer - startMile;
					float evaluate = 0.0f;
					// A zero or negative distance between full refuels leaves the interval at 0
					// instead of dividing.
					if (sumMile > 0) {
						evaluate = 100 * sumFuel / sumMile;
					}
					for (int j=start; j<i; j++) {
						OilEntity theOil = oilData.get(j);
						theOil.oilCost = evaluate;
					}
					// The closing full refuel becomes the start of the next interval.
					startMile = oil.kilometer;
					sumFuel = 0.0f;
					start = i;
				} else {
					start = i;
					startMile = oil.kilometer;
				}
			}
			// Alternate mode: the sum is taken after the check, so the refuel that opens an
			// interval is included and the closing one is left for the next interval.
			if (isTypeR && start >= 0) {
				sumFuel += oil.quantity;
			}
		}
	}
	
	/**
	 * Returns null for an empty or null list, or when fuel, days or distance are not positive. A
	 * single record always gives zero distance and null.
	 */
	private SummaryEntity calcOilCostSummary(List<OilEntity> oilData, int isOilR) {
		if (oilData == null || oilData.size() < 1) {
			return null;
		}
		
		final boolean isTypeR = (isOilR == 1);
		int dataCount = oilData.size();
		
		float totalPrice = 0.0f;
		float totalQuantity = 0.0f;
		OilEntity oilLast = oilData.get(dataCount - 1);
		OilEntity oilFirst = oilData.get(0);
		// date is taken as seconds, and the day count is inclusive: a first date of 0 and a last
		// of 172800 give 2+1 = 3 days.
		int totalDate = (oilLast.date - oilFirst.date) / (24 * 3600) + 1;
		int totalOdometer = oilLast.kilometer - oilFirst.kilometer;
		
		OilEntity tmpOil;
		int start, end;
		// Matches calcOilCost's attribution: the default mode skips the first entry's fuel and
		// price, and the alternate mode skips the last entry's.
		if (isTypeR) {
			start = 0;
			end = dataCount - 1;
		} else {
			start = 1;
			end = dataCount;
		}
		for (int i=start; i<end; i++) {
			tmpOil = oilData.get(i);
			totalQuantity += tmpOil.quantity;
			totalPrice += tmpOil.totalPrice;
		}
		
		if (totalQuantity <= 0.0f ||
				totalDate <= 0 ||
				totalOdometer <= 0 ||
				totalOdometer <= 0) {
			return null;
		}
		
		float avgPrice = totalPrice / totalQuantity;
		float avgOdometer = (float)totalOdometer / (float)totalDate;
		// Litres per 100 km: 70 over 1000 km gives 7.0. avgPriceAvgOdometer is cost per km.
		float avgOil = totalQuantity / totalOdometer * 100.0f;
		float avgPriceAvgOdometer = totalPrice / totalOdometer;
		
		SummaryEntity summary = SummaryEntity.newInstance();
		summary.dateCount = totalDate;
		summary.totalOdometer = totalOdometer;
		summary.totalQuantity = totalQuantity;
		summary.totalPrice = totalPrice;
		summary.avgPrice = avgPrice;
		summary.avgOdometer = avgOdometer;
		summary.avgOilCost = avgOil;
		summary.avgPriceAvgOdometer = avgPriceAvgOdometer;
		
		return summary;
	}
	
	/**
	 * Precondition: the current car's records are loaded. This marks them modified, recomputes
	 * consumption and summary, and writes the JSON back with isModified=1.
	 */
	public void reCalcOilCost() {
		CarEntity carEntity = mCarList.get(mCurCarIndex);
		CarDataEntity carDataEntity = carEntity.carDataEntity;
		
		carDataEntity.isModified = 1;
		calcOilCost(carDataEntity.oilData, carDataEntity.isOilR);
		SummaryEntity summary = calcOilCostSummary(carDataEntity.oilData, carDataEntity.isOilR);
		mCarList.get(mCurCarIndex).summaryEntity = summary;
		saveOilData(carDataEntity.oilData, carEntity.carNumber);
	}
	
	/**
	 * Inserts only into the in-memory list, keeping kilometer order, and returns the insert
	 * position. Nothing is saved until reCalcOilCost.
	 */
	public int addOilData(OilEntity oilEntity) {
		CarEntity carEntity = mCarList.get(mCurCarIndex);
		CarDataEntity carDataEntity = carEntity.carDataEntity;
		
		return addDataToList(carDataEntity.oilData, oilEntity);
	}
	
	/**
	 * Removes only from the in-memory list; an out-of-range row returns false.
	 */
	public boolean deleteOilData(int row) {
		CarEntity carEntity = mCarList.get(mCurCarIndex);
		CarDataEntity carDataEntity = carEntity.carDataEntity;
		List<OilEntity> data = carDataEntity.oilData;
		int count = data.size();
		
		boolean deleted = false;
		if (row >= 0 && row < count) {
			data.remove(row);
			deleted = true;
		}
		return deleted;
	}
	
	/**
	 * A changed kilometer removes the entry and reinserts it to keep the list ordered, returning
	 * the new position. Otherwise the entry stays at the same row. A bad row returns -1.
	 */
	public int updateOilData(int row, OilEntity oilEntity) {
		CarEntity carEntity = mCarList.get(mCurCarIndex);
		CarDataEntity carDataEntity = carEntity.carDataEntity;
		List<OilEntity> data = carDataEntity.oilData;
		if (row >= 0 && row < data.size()) {
			OilEntity oldEntity = carDataEntity.oilData.get(row);
			if (oldEntity.kilometer != oilEntity.kilometer) {
				if (!deleteOilData(row)) {
					return -1;
				} else {
					return addOilData(oilEntity);
				}
			} else {
				data.set(row, oilEntity);
				oldEntity.date = oilEntity.date;
				oldEntity.isFull = oilEntity.isFull;
				oldEntity.oilType = oilEntity.oilType;
				oldEntity.quantity = oilEntity.quantity;
				oldEntity.totalPrice = oilEntity.totalPrice;
				oldEntity.station = oilEntity.station;
				oldEntity.comment = oilEntity.comment;
			}
			return row;
		} else {
			return -1;
		}
	}
	
	/**
	 * Inserts a row with the car number, name, zero numeric fields and an empty record string.
	 * Returns false if the insert throws, and sets the flag so the next getCarList rereads.
	 */
	public boolean addNewCar(CarEntity carEntity) {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.execSQL("insert into tbl_oildata values (?, ?, ?, ?, ?, ?, ?)", 
					new Object[] { carEntity.carNumber, 0, 0, 0, carEntity.carName, 
									0, "" });
			db.close();
			mCarInfoChanged = true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * The local row is deleted before the server is told. The request's result is ignored, and any
	 * exception is only printed.
	 */
	public void delCarByCarNumber(final String carNumber) {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.execSQL("delete from tbl_oildata where carNumber = ?", 
					new String[] { carNumber });
			db.close();
			mCarInfoChanged = true;
			
			OnRequestListener requestListener = new OnRequestListener() {
				@Override
				public void onFinished(APOHttpRequest request) {
				}
				@Override
				public void onFailed(APOHttpRequest request) {
				}
			};
			String url = "http://sync.example/api/data/sync/";
			APOHttpRequest request = new APOHttpRequest(url);
			request.addPostValue("user", getUser());
			request.addPostValue("pwd", getPwd());
			request.addPostValue("package", mContext.getPackageName());
			request.addPostValue("action", "deletecar");
			request.addPostValue("carNumber", (carNumber == null) ? "" : carNumber);
			request.setOnRequestListener(requestListener);
			request.startRequest();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other readers there is no try/catch here, so a query exception reaches the
	 * caller.
	 */
	public boolean isExistCarNumber(String carNumber) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("select carNumber from tbl_oildata where carNumber = ?", 
        		new String[] { carNumber });
        Integer num = cur.getCount();
        cur.close();
        db.close();
        return (num > 0);
	}
	
	/**
	 * Builds one entity per row with a summary only. Records are parsed but not kept, so
	 * carDataEntity stays null until the car is selected.
	 */
	private void loadCarList() {
		mCarInfoChanged = false;
		mCarList = new ArrayList<CarEntity>();
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			Cursor cur = db.rawQuery("select carNumber, carName, carId, isOilR, oilData from tbl_oildata", null);
			while (cur.moveToNext()) {
				CarEntity carEntity = CarEntity.newInstance();
				
				carEntity.carNumber = cur.getString(cur.getColumnIndex("carNumber"));
				carEntity.carName = cur.getString(cur.getColumnIndex("carName"));
				carEntity.carId = cur.getInt(cur.getColumnIndex("carId"));
				
				String jsonDataString = cur.getString(cur.getColumnIndex("oilData"));
				List<OilEntity> data = jsonToOilDataList(jsonDataString);
				// Lists of one record are skipped; their summary would be null anyway, because
				// distance would be zero.
				if (data != null && data.size() > 1) {
					int isOilR = cur.getInt(cur.getColumnIndex("isOilR"));
					carEntity.summaryEntity = calcOilCostSummary(data, isOilR);
				}
				
				mCarList.add(carEntity);
			}
			cur.close();
		} catch (Exception e) {
		}
		db.close();
	}
	
	public List<CarEntity> getCarList() {
		if (mCarInfoChanged || mCarList == null) {
			loadCarList();
		}
		return mCarList;
	}
	
	/**
	 * With no matching row, the returned entity keeps the defaults from CarDataEntity.newInstance.
	 * Errors are swallowed and also leave those defaults.
	 */
	private CarDataEntity loadCarData(String carNumber) {
		CarDataEntity carDataEntity = CarDataEntity.newInstance();
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			Cursor cur = db.rawQuery("select * from tbl_oildata where carNumber = ?", 
	        		new String[] { carNumber });
	        Integer num = cur.getCount();
	        if (num > 0){
	        	cur.moveToFirst();
	        	
	        	carDataEntity.dataVersion = cur.getInt(cur.getColumnIndex("dataVersion"));
	        	carDataEntity.isModified = cur.getShort(cur.getColumnIndex("isModified"));
	        	carDataEntity.isOilR = cur.getShort(cur.getColumnIndex("isOilR"));
	        	
	        	CarEntity carEntity = CarEntity.newInstance(carNumber);
	        	carEntity.carId = cur.getInt(cur.getColumnIndex("carId"));
	        	carEntity.carName = cur.getString(cur.getColumnIndex("carName"));
	        	
	        	String dataJsonString = cur.getString(cur.getColumnIndex("oilData"));
	        	carDataEntity.oilData = jsonToOilDataList(dataJsonString);
	        }
	        cur.close();
		} catch(Exception e) {
		}
		db.close();
		
		return carDataEntity;
	}
	
	/**
	 * An empty or null name writes nothing; the update has no try/catch, so exceptions reach the
	 * caller.
	 */
	public void saveCarInfo(String carNumber, String carName, int carId) {
		if (carName == null || carName.length() <= 0) {
			return;
		}
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.execSQL("update tbl_oildata set carName=?, carId=? where carNumber=?", 
				new Object[] { carName, carId, carNumber });
		db.close();
		mCarInfoChanged = true;
	}
	
	private JSONArray oilDataListToJson(List<OilEntity> oilData) {
		JSONArray jsonArray = new JSONArray();
		for (OilEntity oilEntity : oilData) {
			JSONObject jsonObject = oilEntity.toJson();
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}
	
	// Inserts the entry keeping the list ordered by kilometer; returns the insert position.
	private int addDataToList(List<OilEntity> list, OilEntity oilEntity) {
		int count = list.size();
		if (count < 1) {
			list.add(oilEntity);
			return 0;
		}
		for (int i=count-1; i>=0; i--) {
			OilEntity oil = list.get(i);
			if (oil.kilometer <= oilEntity.kilometer) {
				list.add(i+1, oilEntity);
				return i+1;
			}
		}
		list.add(0, oilEntity);
		return 0;
	}
	
	/**
	 * Never returns null: null or empty input gives an empty list. On a parse error, the entries
	 * read before it are kept.
	 */
	private List<OilEntity> jsonToOilDataList(String strJson) {
		List<OilEntity> oilData = new ArrayList<OilEntity>();
		if (strJson != null && strJson.length() >= 1) {
			try {
				JSONArray dataArray = new JSONArray(strJson);
				for (int i=0; i<dataArray.length(); i++) {
					// The cast throws if an element is not an object, which ends parsing at that
					// point.
					JSONObject jsonObject = (JSONObject) dataArray.get(i);
					OilEntity oilEntity = OilEntity.newInstanceWithJson(jsonObject);
					addDataToList(oilData, oilEntity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return oilData;
	}
	
	/**
	 * The JSON text is never empty, since an empty array still prints as brackets, so the update
	 * always runs.
	 */
	private void saveOilData(List<OilEntity> oilData, String carNumber) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		String strData = oilDataListToJson(oilData).toString();
		if (strData != null && strData.length() > 0) {
			db.execSQL("update tbl_oildata set isModified=1, oilData=? where carNumber=?", 
					new Object[] { strData, carNumber });
		}
		
		db.close();
	}
	
	/**
	 * Merges one car's server JSON into its local row. Name and id are written only when the local
	 * name is empty or the id is 0. The remaining fields are written only if present.
	 */
	private void updateCarDataFromServer(JSONObject carJsonObject, String carNumber) {
		String carName = carJsonObject.optString("carName");
		int carId = carJsonObject.optInt("carId");
		if (carNumber == null) {
			return;
		}
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		if (carName != null && carName.length() > 0) {
			Cursor cur = db.rawQuery("select carName, carId from tbl_oildata where carNumber = ?", 
	        		new String[] { carNumber });
	        Integer num = cur.getCount();
	        if (num > 0){
	        	cur.moveToFirst();
	        	String carNameDb = cur.getString(cur.getColumnIndex("carName"));
	        	int carIdDb = cur.getInt(cur.getColumnIndex("carId"));
	        	if (carNameDb == null || carNameDb.length() <= 0 || carIdDb == 0) {
	        		db.execSQL("update tbl_oildata set carName=?, carId=? where carNumber=?", 
		    				new Object[] { carName, carId, carNumber });
	        	}
	        }
	        cur.close();
		}
		
		// Build the update statement only from the fields present in the JSON.
		int valueIndex = 0;
		StringBuilder sqlBuilder = new StringBuilder();
		// Eight slots are ample: at most three optional fields plus the car number are used.
		Object[] values = new Object[8];
		sqlBuilder.append("update tbl_oildata set ");
		
		if (carJsonObject.has("isOilR")) {
			int isOilR = carJsonObject.optInt("isOilR");
			sqlBuilder.append(" isOilR=?,");
			values[valueIndex++] = isOilR;
		}
		
		if (carJsonObject.has("dataVer")) {
			int dataVersion = carJsonObject.optInt("dataVer");
			sqlBuilder.append(" dataVersion=?,");
			values[valueIndex++] = dataVersion;
		}
		
		String oilJson = carJsonObject.optString("oilData");
		List<OilEntity> oilData = jsonToOilDataList(oilJson);
		if (oilData != null && oilData.size() > 0) {
			String oilDataJson = oilDataListToJson(oilData).toString();
			// Server records replace local ones and clear isModified. An empty or unparsable
			// server list leaves local records untouched.
			sqlBuilder.append(" isModified=0, oilData=?,");
			values[valueIndex++] = oilDataJson;
		}
		
		// A trailing comma means at least one field was added; with none, no statement is run.
		if (sqlBuilder.charAt(sqlBuilder.length() - 1) == ',') {
			sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
			sqlBuilder.append(" where carNumber=?");
			values[valueIndex++] = carNumber;
			// Copies the filled prefix into an array sized to the placeholders. All filled slots
			// are non-null, so the loop stops at valueIndex.
			Object[] vals = new Object[valueIndex];
			for (int j=0; j<values.length; j++) {
				if (values[j] == null)
					break;
				vals[j] = values[j];
			}
			db.execSQL(sqlBuilder.toString(), vals);
		}
		
		db.close();
	}
	
	/**
	 * Fails at once if the new number already exists locally. Otherwise the row is renamed locally
	 * before the request, and the callback reports only the server's answer.
	 */
	public void updateCarNumber(String fromNum, String toNum, final OnUpdateCarNumberListener callback) {
		if (isExistCarNumber(toNum)) {
			callback.onFailed("账户下已经存在相同的车牌，不能重复添加");
			return;
		}
		
		OnRequestListener requestListener = new OnRequestListener() {
			@Override
			public void onFinished(APOHttpRequest request) {
				byte[] bytes = request.getResponseData();
				// The response body is decompressed twice, then read as UTF-8 JSON.
				bytes = Common.unGzip(Common.unGzip(bytes));
				JSONObject json;
				try {
					String responseText = new String(bytes, "UTF-8");
					json = new JSONObject(responseText);
				} catch (Exception e) {
					callback.onFailed("同步数据失败，数据不可读");
					e.printStackTrace();
					return;
				}
				
				if (json == null || !json.has("code")) {
					callback.onFailed("同步数据失败，数据不完整");
				} else {
					// A negative code is a failure, with the server's msg passed to the caller.
					if (json.optInt("code") < 0) {
						callback.onFailed(json.optString("msg"));
					} else {
						callback.onFinished();
					}
				}
			}
			@Override
			public void onFailed(APOHttpRequest request) {
				callback.onFailed("下载数据失败，请检查网络是否连接");
			}
		};
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.execSQL("update tbl_oildata set carNumber=? where carNumber=?", 
				new Object[] { toNum, fromNum });
		db.close();
		mCarInfoChanged = true;
		
		String url = "http://sync.example/api/data/sync/";
		APOHttpRequest request = new APOHttpRequest(url);
		request.addPostValue("user", getUser());
		request.addPostValue("pwd", getPwd());
		request.addPostValue("package", mContext.getPackageName());
		request.addPostValue("action", "resetcarnumber");
		request.addPostValue("num1", fromNum);
		request.addPostValue("num2", toNum);
		request.setOnRequestListener(requestListener);
		request.startRequest();
	}
	
	public interface OnUpdateCarNumberListener {
		public void onFinished();
		public void onFailed(String message);
	}
	
	/**
	 * Fetches all of the user's cars with carNumber "*" and no password. Only cars missing locally
	 * are added and filled; existing cars are left as they are.
	 */
	public void downloadAllDataFromServer(final OnDownloadAllDataListener callback, String user) {
		OnRequestListener listener = new OnRequestListener() {
			@Override
			public void onFinished(APOHttpRequest request) {
				byte[] bytes = request.getResponseData();
				bytes = Common.unGzip(Common.unGzip(bytes));
				JSONObject json;
				try {
					String responseText = new String(bytes, "UTF-8");
					json = new JSONObject(responseText);
				} catch (Exception e) {
					callback.onFailed("同步数据失败，数据不可读");
					e.printStackTrace();
					return;
				}
				
				if (json != null && json.has("code")) {
					if (json.optInt("code") < 0) {
						callback.onFailed(json.optString("msg"));
						return;
					}
					
					JSONArray carArray = json.optJSONArray("cars");
					for (int i=0; i<carArray.length(); i++) {
						JSONObject carJsonObject = carArray.optJSONObject(i);
						String carNumber = carJsonObject.optString("carNumber");
						if (carNumber == null) {
							carNumber = "";
						}
						if (!isExistCarNumber(carNumber)) {
							boolean ret;
							CarEntity carEntity = CarEntity.newInstance(carNumber);
							// Server data is merged only when the empty row was created.
							ret = addNewCar(carEntity);
							if (ret) {
								updateCarDataFromServer(carJsonObject, carNumber);
							}
						}
					}
					
					callback.onFinished();
				} else {
					callback.onFailed("同步数据失败，数据不完整");
				}
			}
			
			@Override
			public void onFailed(APOHttpRequest request) {
				callback.onFailed("下载数据失败，请检查网络是否连接");
			}
		};
		
		APOHttpRequest request = new APOHttpRequest("http://sync.example/api/data/init/");
		request.addPostValue("user", user);
		request.addPostValue("package", mContext.getPackageName());
		request.addPostValue("carNumber", "*");
		request.setOnRequestListener(listener);
		request.startRequest();
	}
	
	public interface OnDownloadAllDataListener {
		public void onFinished();
		public void onFailed(String message);
	}
	
	/**
	 * Posts the current car's records, version and flags. On success the reply is merged into the
	 * database row only, so in-memory records change after reloadCurrentCarData.
	 */
	public void syncDataWithServer(boolean isUpload, final OnSyncDataListener callback) {
		final CarEntity carEntity = mCarList.get(mCurCarIndex);
		final CarDataEntity carDataEntity = carEntity.carDataEntity;
		
		OnRequestListener requestListener = new OnRequestListener() {
			@Override
			public void onFinished(APOHttpRequest request) {
				byte[] bytes = request.getResponseData();
				bytes = Common.unGzip(Common.unGzip(bytes));
				JSONObject json;
				try {
					String responseText = new String(bytes, "UTF-8");
					json = new JSONObject(responseText);
				} catch (Exception e) {
					callback.onFailed("同步数据失败，数据不可读");
					e.printStackTrace();
					return;
				}
				
				if (json == null || !json.has("code")) {
					callback.onFailed("同步数据失败，数据不完整");
				} else {
					if (json.optInt("code") < 0) {
						callback.onFailed(json.optString("msg"));
					} else {
						updateCarDataFromServer(json, carEntity.carNumber);
						callback.onFinished(json.optString("msg"));
					}
				}
			}
			@Override
			public void onFailed(APOHttpRequest request) {
				callback.onFailed("下载数据失败，请检查网络是否连接");
			}
		};
		
		String url = "http://sync.example/api/data/sync/";
		APOHttpRequest request = new APOHttpRequest(url);
		request.addPostValue("user", getUser());
		request.addPostValue("pwd", getPwd());
		request.addPostValue("package", mContext.getPackageName());
		request.addPostValue("action", isUpload ? "upload" : "download");
		request.addPostValue("dataVer", ""+carDataEntity.dataVersion);
		request.addPostValue("oilData", oilDataListToJson(carDataEntity.oilData).toString());
		// isOilR and isModified are posted only when they equal 1.
		if (carDataEntity.isOilR == 1) {
			request.addPostValue("isOilR", "1");
		}
		if (carEntity.carNumber.length() > 0) {
			request.addPostValue("carNumber", carEntity.carNumber);
		}
		if (carEntity.carName.length() > 0) {
			request.addPostValue("carName", carEntity.carName);
			request.addPostValue("carId", ""+carEntity.carId);
		}
		if (carDataEntity.isModified == 1) {
			request.addPostValue("isModified", "1");
		}
		request.setOnRequestListener(requestListener);
		request.startRequest();
	}
	
	public interface OnSyncDataListener {
		public void onFinished(String msg);
		public void onFailed(String message);
	}
	
	/**
	 * Copies the old user and password settings, then creates a car with an empty number. Records
	 * stored under "data" are imported in the default mode. If that key is empty, "data1" is read
	 * and the alternate mode is used.
	 */
	private void restoreOldOilData() {
		setUser(readOldVersionData("user"));
		setPwd(readOldVersionData("pwd"));
		
		boolean ret;
		CarEntity carEntity = CarEntity.newInstance("");
		ret = addNewCar(carEntity);
		if (ret) {
			boolean isOilR = false;
			List<OilEntity> list = null;
			String data = readOldVersionData("data");
			if (data == null || data.length() <= 0) {
				isOilR = true;
				data = readOldVersionData("data1");
			}
			if (data != null && data.length() > 0) {
				list = unserializeOldData(data);
			}
			JSONObject carJsonObject = new JSONObject();
			try {
				carJsonObject.put("isOilR", isOilR ? 1:0);
				carJsonObject.put("oilData", oilDataListToJson(list).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateCarDataFromServer(carJsonObject, "");
		}
	}
	
	/**
	 * Reads from the old schema's tbl_oil key-value table; returns null when the key is missing or
	 * on error.
	 */
	private String readOldVersionData(String key) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String retStr = null;
		try {
			String[] col = new String[]{"val"};
			Cursor cur = db.query("tbl_oil", col, "key=?", new String[] { key }, null, null, null);
            Integer num = cur.getCount();
            if (num > 0){
            	cur.moveToFirst();
	            retStr = cur.getString(0);
            }
            cur.close();
		} catch(Exception e) {
		}
		db.close();
		return retStr;
	}
	
	// Parses the old line-based format: date,kilometer,quantity,oilType,totalPrice,isFull[,station[,comment]]
	private List<OilEntity> unserializeOldData(String oldSerializedData) {
		ArrayList<OilEntity> oilList;
		try {
			String[] lines = oldSerializedData.split("\n");
			if (lines.length < 0) {
				oilList = null;
			} else {
				oilList = new ArrayList<OilEntity>();
				for (int i=0; i<lines.length; i++) {
					if (!lines[i].startsWith("#")) {
						String[] items = lines[i].split(",");
						if (items.length >= 6) {
							OilEntity oil = OilEntity.newInstance();
							oil.date = Integer.parseInt(items[0]);
							oil.kilometer = Integer.parseInt(items[1]);
							oil.quantity = Float.parseFloat(items[2]);
							oil.oilType = Integer.parseInt(items[3]);
							oil.totalPrice = Float.parseFloat(items[4]);
							oil.isFull = (1 == Integer.parseInt(items[5]));
							if (items.length > 6) {
								oil.station = unescapeString(items[6]);
							} else {
								oil.station = "";
							}
							if (items.length > 7) {
								oil.comment = unescapeString(items[7]);
							} else {
								oil.comment = "";
							}
							addDataToList(oilList, oil);
						}
					}
				}
			}
		} catch (Exception e) {
			oilList = null;
		}
		
		return oilList;
	}
	
	/**
	 * Reverses the old format's markers for ampersand and newline in station and comment fields.
	 */
	private String unescapeString(String str) {
		str = str.replace("<8>", "&");
		str = str.replace("<E>", "\n");
		return str;
	}
	
}
