// Stand-in for the maker's licence library (not available).
package com.caldavel.licence.model.exceptions;

public class MaintenanceExpiredException extends Exception {
	private static final long serialVersionUID = 1L;
}
