/*
 * Holds one car's id, name and number together with its summary and fuel data. Both factories give
 * id 0, an empty name and null summary and data; the no-argument form uses an empty number.
 */
package com.daldavel.oil.entity;

public class CarEntity
{
    public int carId;
    public String carName;
    public String carNumber;
    public SummaryEntity summaryEntity;
    public CarDataEntity carDataEntity;

    public static CarEntity newInstance()
    {
        return newInstance("");
    }

    public static CarEntity newInstance(String number)
    {
        CarEntity carEntity = new CarEntity();
        carEntity.carId = 0;
        carEntity.carName = "";
        carEntity.carNumber = number;
        carEntity.summaryEntity = null;
        carEntity.carDataEntity = null;

        return carEntity;
    }

    private CarEntity()
    {

    }
}
