/*
 * Checks BhTwoLegs140 on two valid users, then walks one invalid input through by fixing a field
 * at a time and reading which error comes next.
 */
package com.zenretor.bhBodyComposition;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BhTwoLegs140Test {

    /**
     * Builds an instance from raw ints without any check, so the error test can pass an
     * out-of-range sex and people type.
     */
    private static BhTwoLegs140 legs(int age, float heightCm, float weightKg, int sex, int peopleType, long zEnCode) {
        BhTwoLegs140 b = new BhTwoLegs140();
        b.bhAge = age;
        b.bhHeightCm = heightCm;
        b.bhWeightKg = weightKg;
        b.bhSex = sex;
        b.bhPeopleType = peopleType;
        b.bhZTwoLegsEnCode = zEnCode;
        return b;
    }

    private static BhErrorType error(BhTwoLegs140 b) {
        // Maps the native call's return value to the enum by ordinal.
        return BhErrorType.values()[b.getBodyComposition()];
    }

    @Test
    public void fillsTheOutputsFromItsInput() {
        BhTwoLegs140 b = legs(50, 170f, 50f, BhSex.MALE.ordinal(), BhPeopleType.NORMAL.ordinal(), 645796);
        assertEquals(BhErrorType.NONE, error(b));
        assertEquals(645.796f, b.bhZTwoLegsDeCode, 1e-3f);
        // Fat and fat-free mass must add up to the 50 kg weight, and the water rate and BMR are
        // each checked as linear in fat-free mass.
        assertEquals(50 - b.bhBodyFatKg, b.bhBodyFatFreeMassKg, 0.1f);
        assertEquals(73.8f * b.bhBodyFatFreeMassKg / 50, b.bhWaterRate, 0.1f);
        assertEquals(370 + 21.6f * b.bhBodyFatFreeMassKg, b.bhBMR, 2f);
        // Ideal weight is BMI 22 at the user's height: 22 × 1.7² ≈ 63.58 kg.
        assertEquals(22 * 1.7f * 1.7f, b.bhIdealWeightKg, 0.05f);

        BhTwoLegs140 other = legs(30, 160f, 80f, BhSex.FEMALE.ordinal(), BhPeopleType.NORMAL.ordinal(), 700000);
        assertEquals(BhErrorType.NONE, error(other));
        assertEquals(22 * 1.6f * 1.6f, other.bhIdealWeightKg, 0.05f);
        assertEquals(80 - other.bhBodyFatKg, other.bhBodyFatFreeMassKg, 0.1f);
    }

    @Test
    public void reportsTheFirstErrorInFieldOrder() {
        // Every field starts out of range, so each fix moves the reported error on to the next
        // field, in enum order.
        BhTwoLegs140 b = legs(5, 89f, 9f, 2, 2, 100);
        assertEquals(BhErrorType.AGE, error(b));
        b.bhAge = 99;
        assertEquals(BhErrorType.HEIGHT, error(b));
        b.bhHeightCm = 220f;
        assertEquals(BhErrorType.WEIGHT, error(b));
        b.bhWeightKg = 200f;
        assertEquals(BhErrorType.SEX, error(b));
        b.bhSex = 1;
        assertEquals(BhErrorType.PEOPLE_TYPE, error(b));
        b.bhPeopleType = 1;
        assertEquals(BhErrorType.IMPEDANCE_TWO_LEGS, error(b));
        // The decoded impedance is written even when it is rejected: 100 / 1000 = 0.1.
        assertEquals(0.1f, b.bhZTwoLegsDeCode, 1e-4f);
        // 1200000 decodes to 1200, which passes the check.
        b.bhZTwoLegsEnCode = 1200000;
        assertEquals(BhErrorType.NONE, error(b));
    }
}
