// Stand-in for the maker's licence library (not available): licence levels, FREE < STANDARD < ENTERPRISE.
package com.caldavel.licence.model;

public enum LicenceType {
	FREE, STANDARD, ENTERPRISE;

	public boolean is(Integer level) {
		return level != null && level.intValue() == ordinal();
	}

	public boolean isLessThanEqualTo(Integer level) {
		return level != null && ordinal() <= level.intValue();
	}

	public static LicenceType getLicenceTypeById(Integer level) {
		return values()[level.intValue()];
	}

	public String getLabel() {
		return name();
	}
}
