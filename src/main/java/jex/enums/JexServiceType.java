package jex.enums;

public enum JexServiceType {
	SVC, BCS
}
