/*
 * Holds a count, totals and averages as public fields, all zero on creation; newInstance is the
 * only way to create one.
 */
package com.daldavel.oil.entity;

public class SummaryEntity
{
    public int dateCount;
    public float totalQuantity;
    public float totalPrice;
    public int totalOdometer;
    public float avgOilCost;
    public float avgPrice;
    public float avgOdometer;
    public float avgPriceAvgOdometer;

    public static SummaryEntity newInstance()
    {
        return new SummaryEntity();
    }

    private SummaryEntity()
    {

    }
}
