package com.lefu.ppbase.vo;

/**
 * Stand-in for the Lefu SDK's display units (the SDK is not served by any registry).
 */
public enum PPUnitType {
    Unit_KG, Unit_LB, PPUnitST_LB, PPUnitJin, PPUnitG, PPUnitLBOZ, PPUnitOZ, PPUnitMLWater, PPUnitMLMilk,
    PPUnitFL_OZ_WATER, PPUnitFL_OZ_MILK, PPUnitST
}
