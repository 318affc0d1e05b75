package com.zenretor.bhBodyComposition;

/** User type as the native call takes it: the ordinal is the value of bhPeopleType (0~1). */
public enum BhPeopleType {
	NORMAL,
	ATHLETE
}
