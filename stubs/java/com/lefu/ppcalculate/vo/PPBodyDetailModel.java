package com.lefu.ppcalculate.vo;

import com.lefu.ppbase.vo.PPUserModel;
import com.lefu.ppcalculate.PPBodyFatModel;

/**
 * Stand-in for the Lefu SDK's evaluation of a body fat result (the SDK is not served by any
 * registry): WHO BMI classes; the healthy body fat range for the user's sex and age from Gallagher
 * et al. 2000 (Am J Clin Nutr 72:694); the standard weight at BMI 22; the weight change to reach it
 * and the fat change (fat-free mass kept) to reach the healthy fat range.
 */
public class PPBodyDetailModel {
    private static final double[][] FAT_RANGE_MALE = {{8, 20}, {11, 22}, {13, 25}};
    private static final double[][] FAT_RANGE_FEMALE = {{21, 33}, {23, 34}, {24, 36}};

    private final String bmiLevel;
    private final double[] fatRange;
    private final String fatLevel;
    private final double standardWeightKg;
    private final double weightControlKg;
    private final double fatControlKg;

    public PPBodyDetailModel(PPBodyFatModel fat) {
        PPUserModel user = fat.getBodyBaseModel().userModel;
        double bmi = fat.getBmi();
        bmiLevel = bmi < 18.5 ? "underweight" : bmi < 25 ? "normal" : bmi < 30 ? "overweight" : "obese";
        int band = user.age < 40 ? 0 : user.age < 60 ? 1 : 2;
        fatRange = (user.sex == 0 ? FAT_RANGE_MALE : FAT_RANGE_FEMALE)[band];
        double h = user.userHeight / 100.0;
        standardWeightKg = Math.round(22 * h * h * 10) / 10.0;
        weightControlKg = Math.round((standardWeightKg - fat.getWeightKg()) * 10) / 10.0;
        double fatPercentage = fat.getFatPercentage();
        if (fat.getFatFreeMassKg() > 0) {
            fatLevel = fatPercentage < fatRange[0] ? "low" : fatPercentage <= fatRange[1] ? "healthy" : "high";
            double target = Math.min(Math.max(fatPercentage, fatRange[0]), fatRange[1]) / 100;
            fatControlKg = Math.round((fat.getFatFreeMassKg() / (1 - target) - fat.getWeightKg()) * 10) / 10.0;
        } else {
            fatLevel = null;
            fatControlKg = 0;
        }
    }

    public String getBmiLevel() {
        return bmiLevel;
    }

    public double[] getFatRange() {
        return fatRange;
    }

    public String getFatLevel() {
        return fatLevel;
    }

    public double getStandardWeightKg() {
        return standardWeightKg;
    }

    public double getWeightControlKg() {
        return weightControlKg;
    }

    public double getFatControlKg() {
        return fatControlKg;
    }
}
