// Stand-in for the maker's licence library (not available): a licence. The stand-in validator never
// finds one, so nothing here is ever called at run time.
package com.caldavel.licence.model;

public interface Licence {
	Integer getLicenceLevel();

	Integer getEffectiveLevel(long releaseDate);

	boolean isUnlimited();

	long getExpiryDate();

	long getMaintenanceDate();

	int getNumUsers();
}
