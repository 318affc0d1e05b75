package com.zenretor.bh4BodyComposition;

/** Sex as the native call takes it: the ordinal is the value of bhSex (0~1). */
public enum BhSex {
	MALE,
	FEMALE
}
