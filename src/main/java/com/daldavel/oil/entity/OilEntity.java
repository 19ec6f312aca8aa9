/*
 * Represents one fuel record and converts it to and from a JSONObject with one-letter keys.
 * newInstance() gives a default record dated now, newInstance(OilEntity) copies another record
 * field by field, and newInstanceWithJson parses one. toJson writes the same keys that the JSON
 * constructor reads.
 */
package com.daldavel.oil.entity;

import android.util.Log;

import com.daldavel.oil.util.Common;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OilEntity
{
    public boolean isFull;
    public int date;
    public int kilometer;
    public int oilType;
    public float quantity;
    public float totalPrice;
    public float oilCost;
    public String station;
    public String comment;

    /**
     * Defaults to a full tank dated at the current moment, with zero amounts and empty texts
     * rather than nulls.
     */
    public static OilEntity newInstance()
    {
        OilEntity oilEntity = new OilEntity();
        oilEntity.isFull = true;
        oilEntity.date = Common.dateToTimestamp(new Date());
        oilEntity.kilometer = 0;
        oilEntity.oilType = 0;
        oilEntity.quantity = 0;
        oilEntity.totalPrice = 0;
        oilEntity.station = "";
        oilEntity.comment = "";
        return oilEntity;
    }

    public static OilEntity newInstanceWithJson(JSONObject json)
    {
        return new OilEntity(json);
    }

    public static OilEntity newInstance(OilEntity oil)
    {
        OilEntity oilEntity = new OilEntity();
        oilEntity.isFull = oil.isFull;
        oilEntity.date = oil.date;
        oilEntity.kilometer = oil.kilometer;
        oilEntity.oilType = oil.oilType;
        oilEntity.quantity = oil.quantity;
        oilEntity.totalPrice = oil.totalPrice;
        oilEntity.station = oil.station;
        oilEntity.comment = oil.comment;
        return oilEntity;
    }

    /**
     * Each getter throws when its key is missing or can't be converted. The catch only logs, so
     * fields not yet read keep Java defaults and a bad record gives a partly filled object instead
     * of an exception. Example: with "t" missing, date and kilometer are set and the rest stay 0,
     * false or null.
     */
    private OilEntity(JSONObject json)
    {
        try {
            date = json.getInt("d");
            kilometer = json.getInt("k");
            oilType = json.getInt("t");

            String strBool = json.getString("f");
            // Only "1" or "true", in any letter case, count as full; "0" or "yes" give false.
            isFull = (strBool.equalsIgnoreCase("1") || strBool.equalsIgnoreCase("true"));

            quantity = (float)json.getDouble("q");
            totalPrice = (float)json.getDouble("p");
            station = json.getString("s");
            comment = json.getString("c");
        }
        catch (JSONException e)
        {
            Log.e("dev", "OilEntity error");
            e.printStackTrace();
        }
    }

    private OilEntity()
    {

    }

    /**
     * Writes isFull as a boolean, which the reader's text check accepts as "true". Returns null if
     * any put fails, so callers must check the result.
     */
    public JSONObject toJson()
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("f", isFull);
            json.put("d", date);
            json.put("k", kilometer);
            json.put("t", oilType);
            json.put("q", quantity);
            json.put("p", totalPrice);
            json.put("s", station);
            json.put("c", comment);
        }
        catch (JSONException e)
        {
            Log.e("dev", "OilEntity toJson error");
            e.printStackTrace();

            return null;
        }

        return json;
    }
}
