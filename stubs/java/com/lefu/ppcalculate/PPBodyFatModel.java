package com.lefu.ppcalculate;

import com.lefu.ppbase.PPBodyBaseModel;
import com.lefu.ppbase.vo.PPUserModel;

/**
 * Stand-in for the Lefu SDK's body fat calculation (the SDK is not served by any registry). It uses
 * published equations on the reading's weight W (kg), impedance R (ohm) and the user's sex, height
 * H (cm) and age:
 * fat-free mass and body water from Sun et al. 2003 (Am J Clin Nutr 77:331), skeletal muscle from
 * Janssen et al. 2000 (J Appl Physiol 89:465), mineral 6.8 % and the rest protein of the fat-free mass
 * (Brozek's reference body), BMR from Katch-McArdle (370 + 21.6 * fat-free mass).
 * The fat-free mass stays within 97 % of the weight, so fat keeps at least 3 %; body water shrinks
 * with it in the same proportion, so water, bone and protein stay parts of the fat-free mass.
 * Without an impedance only weight and BMI are figured. Figures are rounded to one decimal.
 */
public class PPBodyFatModel {
    private static final double MAX_FAT_FREE_SHARE = 0.97;

    private final PPBodyBaseModel bodyBaseModel;
    private final double weightKg;
    private final double bmi;
    private double fatFreeMassKg;
    private double waterKg;
    private double muscleKg;
    private double boneKg;
    private double proteinKg;
    private double bmr;

    public PPBodyFatModel(PPBodyBaseModel bodyBaseModel) {
        this.bodyBaseModel = bodyBaseModel;
        PPUserModel user = bodyBaseModel.userModel;
        double w = bodyBaseModel.getPpWeightKg();
        double h = user.userHeight;
        boolean male = user.sex == 0;
        weightKg = w;
        bmi = w / (h * h / 10000);
        if (bodyBaseModel.impedance > 0) {
            double r = bodyBaseModel.impedance;
            double index = h * h / r;
            fatFreeMassKg = male ? -10.678 + 0.652 * index + 0.262 * w + 0.015 * r
                    : -9.529 + 0.696 * index + 0.168 * w + 0.016 * r;
            waterKg = male ? 1.203 + 0.449 * index + 0.176 * w : 3.747 + 0.450 * index + 0.113 * w;
            if (fatFreeMassKg > MAX_FAT_FREE_SHARE * w) {
                waterKg *= MAX_FAT_FREE_SHARE * w / fatFreeMassKg;
                fatFreeMassKg = MAX_FAT_FREE_SHARE * w;
            }
            muscleKg = 0.401 * index + (male ? 3.825 : 0) - 0.071 * user.age + 5.102;
            boneKg = 0.068 * fatFreeMassKg;
            proteinKg = fatFreeMassKg - waterKg - boneKg;
            bmr = 370 + 21.6 * fatFreeMassKg;
        }
    }

    static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    private double percent(double kg) {
        return round(kg / weightKg * 100);
    }

    public PPBodyBaseModel getBodyBaseModel() {
        return bodyBaseModel;
    }

    public double getWeightKg() {
        return round(weightKg);
    }

    public double getBmi() {
        return round(bmi);
    }

    public double getFatFreeMassKg() {
        return round(fatFreeMassKg);
    }

    public double getFatKg() {
        return fatFreeMassKg > 0 ? round(weightKg - fatFreeMassKg) : 0;
    }

    public double getFatPercentage() {
        return fatFreeMassKg > 0 ? percent(weightKg - fatFreeMassKg) : 0;
    }

    public double getWaterKg() {
        return round(waterKg);
    }

    public double getWaterPercentage() {
        return percent(waterKg);
    }

    public double getMuscleKg() {
        return round(muscleKg);
    }

    public double getMusclePercentage() {
        return percent(muscleKg);
    }

    public double getBoneKg() {
        return round(boneKg);
    }

    public double getProteinPercentage() {
        return percent(proteinKg);
    }

    public double getBmr() {
        return Math.round(bmr);
    }
}
