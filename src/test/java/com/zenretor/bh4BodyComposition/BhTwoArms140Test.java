/*
 * Feeds two users into BhTwoArms140 and checks its decoded impedance and derived outputs against
 * values the test works out itself.
 */
package com.zenretor.bh4BodyComposition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BhTwoArms140Test {

    /**
     * Sets every input with the people type fixed to normal, and fails at once unless the native
     * call reports no error.
     */
    private static BhTwoArms140 measure(int age, float heightCm, float weightKg, BhSex sex, long zEnCode) {
        BhTwoArms140 b = new BhTwoArms140();
        b.bhAge = age;
        b.bhHeightCm = heightCm;
        b.bhWeightKg = weightKg;
        b.bhSex = sex.ordinal();
        b.bhPeopleType = BhPeopleType.NORMAL.ordinal();
        b.bhZTwoArmsEnCode = zEnCode;
        assertEquals(BhErrorType.NONE, BhErrorType.values()[b.getBodyComposition()]);
        return b;
    }

    @Test
    public void fillsTheOutputsFromItsInput() {
        BhTwoArms140 b = measure(50, 170f, 50f, BhSex.MALE, 645796);
        // The encoded impedance is the value times 1000, so 645796 decodes to 645.796.
        assertEquals(645.796f, b.bhZTwoArmsDeCode, 1e-3f);
        // Deurenberg's fat-free mass from height²/impedance, height, weight, age and sex
        double ffm = 0.340 * 170 * 170 / 645.796 + 15.34 * 1.7 + 0.273 * 50 - 0.127 * 50 + 4.56 - 12.44;
        assertEquals(ffm, b.bhBodyFatFreeMassKg, 0.1);
        // Fat mass must be weight times fat rate percent, and BMI is 50 / 1.7² ≈ 17.3.
        assertEquals(50 * b.bhBodyFatRate / 100, b.bhBodyFatKg, 0.05f);
        assertEquals(50 / (1.7f * 1.7f), b.bhBMI, 0.05f);
        // BMI 17.3 gives level 0, while the second user's 80 / 1.6² = 31.25 gives level 3.
        assertEquals(0, b.bhBMILevel);

        BhTwoArms140 other = measure(30, 160f, 80f, BhSex.FEMALE, 700000);
        // The heavier, shorter woman must show a fat rate more than ten points above the first
        // user's.
        assertTrue(other.bhBodyFatRate > b.bhBodyFatRate + 10);
        assertEquals(80 / (1.6f * 1.6f), other.bhBMI, 0.05f);
        assertEquals(3, other.bhBMILevel);
    }
}
