package com.zenretor.bh4BodyComposition;

/** Result of getBodyComposition(): the native call returns the ordinal of the first error found. */
public enum BhErrorType {
	NONE,
	AGE,
	HEIGHT,
	WEIGHT,
	SEX,
	PEOPLE_TYPE,
	IMPEDANCE_TWO_ARMS
}
