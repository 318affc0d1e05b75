package com.lefu.ppbase;

import com.lefu.ppbase.vo.PPUnitType;
import com.lefu.ppbase.vo.PPUserModel;

/**
 * Stand-in for the Lefu SDK's reading (the SDK is not served by any registry): what a scale measured.
 */
public class PPBodyBaseModel {
    /** Weight in hundredths of a kg. */
    public int weight;
    /** Impedance in ohms; 0 when none was measured. */
    public long impedance;
    public PPDeviceModel deviceModel;
    public PPUserModel userModel;
    /** The unit the scale shows; the weight stays in kg. */
    public PPUnitType unit = PPUnitType.Unit_KG;

    public float getPpWeightKg() {
        return weight / 100f;
    }

    @Override
    public String toString() {
        return "PPBodyBaseModel{weight=" + getPpWeightKg() + " kg, impedance=" + impedance + ", unit=" + unit
                + ", device=" + (deviceModel == null ? null : deviceModel.getDeviceName()) + "}";
    }
}
