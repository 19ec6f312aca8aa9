/*
 * Groups a list of fuel records with three int fields; newInstance is the only way to create one,
 * and it leaves the list null and the ints zero.
 */
package com.daldavel.oil.entity;

import java.util.List;

public class CarDataEntity
{
    public List<OilEntity> oilData;

    public int isOilR;
    public int dataVersion;
    public int isModified;

    public static CarDataEntity newInstance()
    {
        return new CarDataEntity();
    }

    private CarDataEntity()
    {

    }
}
