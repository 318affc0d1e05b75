// Stand-in for the entry point of the SicWvBiaAlg body-composition algorithm (not served by any
// registry). It checks the inputs in the algorithm's order and answers the first failing flag
// (2/3 age under 7 / over 99, 4/5 height under 50 / over 250 cm, 6/7 weight under 5 / over 150 kg,
// 8/9 impedance under 200 / over 1500 ohms), else flag 0 with:
// - BWR = total body water / weight, water from Sun et al. 2003 (H in cm, R in ohms, W in kg):
//   male 1.203 + 0.176 W + 0.449 H^2/R, female 3.747 + 0.113 W + 0.450 H^2/R;
// - VFR, a 1-59 visceral fat rating linear in BMI and age (no waist size is known).
package com.app.sicwvbiaalg;

public class SicWvBiaAlgJCLinker {

    public static SicWvBiaAlgOutInfJClass SicWvBiaAlgJCLink(SicWvBiaAlgInInfJClass in) {
        int flag = in.age < 70 ? 2 : in.age > 990 ? 3 : in.height < 500 ? 4 : in.height > 2500 ? 5
                : in.weight < 500 ? 6 : in.weight > 15000 ? 7 : in.impedance < 200 ? 8 : in.impedance > 1500 ? 9 : 0;
        if (flag != 0) {
            return new SicWvBiaAlgOutInfJClass(flag, 0, 0);
        }
        boolean male = in.sex == 1;
        double w = in.weight / 100.0, h = in.height / 10.0, age = in.age / 10.0;
        double water = male ? 1.203 + 0.176 * w + 0.449 * h * h / in.impedance
                : 3.747 + 0.113 * w + 0.450 * h * h / in.impedance;
        double bmi = w / (h * h / 10000);
        double vfr = Math.max(1, Math.min(59, (bmi - 18.5) * (male ? 1.2 : 0.8) + age * 0.08));
        return new SicWvBiaAlgOutInfJClass(0, (int) Math.round(water / w * 10000), (int) Math.round(vfr * 100));
    }
}
