/*
 * Feeds the oil-record list for one car: three fixed rows, a blank, the car's name and number, and
 * another blank, come before one row per refuel entry, newest first. Each getView call inflates
 * the layout that matches its position and fills it; recycled views are not reused, since the rows
 * differ in layout. The per-kilometre cost is derived from the entry's consumption and its price
 * per litre.
 */
package com.daldavel.oil.View;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldavel.oil.R;
import com.daldavel.oil.entity.CarEntity;
import com.daldavel.oil.entity.OilEntity;
import com.daldavel.oil.util.Common;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OilListAdapter extends BaseAdapter{

    private CarEntity mCarEntity;
    private LayoutInflater li; 

    public OilListAdapter(Context context, CarEntity carEntity)
    {
        super();
        mCarEntity = carEntity;
        li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() 
    {
        // Entries plus the three fixed rows at positions 0 to 2; an empty record list still yields
        // those three rows.
        return mCarEntity.carDataEntity.oilData.size() + 3;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {      
    	ItemHolder theHolder;   
    	CarItemHolder carHolder;
        View v;
        
        if(position == 1)
        {
        	 v = li.inflate(R.layout.oil_list_car_item, null);
        	 carHolder = new CarItemHolder();
        	 carHolder.txtCarName = (TextView)v.findViewById(R.id.txtCarName);
        	 carHolder.txtCarNumber = (TextView)v.findViewById(R.id.txtCarNumber);
        	 
        	 carHolder.txtCarName.setText((mCarEntity.carName == null || mCarEntity.carName.length() < 1) ? "车型未设置" : mCarEntity.carName);
        	 carHolder.txtCarNumber.setText((mCarEntity.carNumber == null || mCarEntity.carNumber.length() < 1) ? "车牌号未设置" : "车牌号: " + mCarEntity.carNumber);

        }
        else if(position == 0 || position == 2)
        {
        	v = li.inflate(R.layout.oil_list_blank_item, null);
        }
        else     
        {
            v = li.inflate(R.layout.oil_list_item, null);
	        theHolder = new ItemHolder();
	        theHolder.txtDateYM = (TextView)v.findViewById(R.id.txtDateYM);
	        theHolder.txtDateDay = (TextView)v.findViewById(R.id.txtDateDay);
	        theHolder.txtKM = (TextView)v.findViewById(R.id.txtKM);
	        theHolder.txtMoney = (TextView)v.findViewById(R.id.txtMoney);
	        theHolder.txtOilPerKM = (TextView)v.findViewById(R.id.txtOilPerKM);
	        theHolder.txtMoneyPerKM = (TextView)v.findViewById(R.id.txtMoneyPerKM);
	        
	        List<OilEntity> list = mCarEntity.carDataEntity.oilData;
	        // Maps list position to entry in reverse: with 4 entries, position 3 reads index 3,
	        // the last entry, and position 6 reads index 0.
	        int index = (list.size() - (position - 3)) - 1; //reverse order
	        OilEntity oilEntity = list.get(index);

	        // The stored date is in seconds since the epoch; multiplying by 1000L in long
	        // arithmetic keeps the milliseconds from overflowing int. Calendar reads it in the
	        // device's default time zone.
	        Date date = new Date(oilEntity.date * 1000L);
	        Calendar cal = Calendar.getInstance();
	        cal.setTime(date);
	        
	        // Calendar months count from 0, so 1 is added; months and days below 10 get a leading
	        // zero, so March shows as 03 and day 7 as 07.
	        int month = cal.get(Calendar.MONTH) + 1 ;
	        int day = cal.get(Calendar.DATE);
	        theHolder.txtDateYM.setText(cal.get(Calendar.YEAR) + "/" + (month < 10 ? "0" + month : month));
	        theHolder.txtDateDay.setText(day < 10 ? "0" + day : day + "");	
	        
	        String strKM = "里程: " + "<font color=\"#000000\">" + oilEntity.kilometer + "</font>" + "公里";
	        theHolder.txtKM.setText(Html.fromHtml(strKM));
	        
	        String strMoney = "加油: " + "<font color=\"#000000\">" + oilEntity.totalPrice + "</font>" + "元";
	        theHolder.txtMoney.setText(Html.fromHtml(strMoney));
	        
	        // A consumption of zero or less shows "--" instead of a number.
	        String strOilPerKM = "<font color=\"#4aa500\">" + (oilEntity.oilCost > 0.0f ? Common.round2(oilEntity.oilCost) : "--") 
	        						+ "</font>升/百公里";
	        theHolder.txtOilPerKM.setText(Html.fromHtml(strOilPerKM));
	        
	        float moneyCost = 0.0f;
	        // Litres per 100 km times price per litre, divided by 100, gives money per km: 8 L/100
	        // km with 300 paid for 50 litres is 8 × 6 / 100 = 0.48. A quantity of 0 skips the
	        // division, leaving 0, which prints as "--".
	        if (oilEntity.quantity > 0.0f)
	        	moneyCost = oilEntity.oilCost * (oilEntity.totalPrice / oilEntity.quantity) / 100.0f;
	        String strMoneyPerKM = "<font color=\"#e66700\">" + (moneyCost > 0.0f ? Common.round2(moneyCost) : "--") + "</font>元/公里";
	        theHolder.txtMoneyPerKM.setText(Html.fromHtml(strMoneyPerKM));
        
        }
        return v;
    }

    //This class is used to hold the data of an individualinfo line. 
    static class CarItemHolder 
    {
        TextView txtCarName;
	    TextView txtCarNumber;
    }
    
    //This class is used to hold the data of an individualinfo line. 
    static class ItemHolder 
    {
        TextView txtDateYM;
        TextView txtDateDay;
        TextView txtKM;
        TextView txtMoney;
        TextView txtOilPerKM;
        TextView txtMoneyPerKM;
    }

}
