// Stand-in for the maker's licence library (not available): the licensed applications.
package com.caldavel.licence.model;

public enum ApplicationType {
	BADGES, ANALYTICS
}
