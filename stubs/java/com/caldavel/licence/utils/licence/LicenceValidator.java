// Stand-in for the maker's licence library (not available): it finds no valid licence, ever.
package com.caldavel.licence.utils.licence;

import java.io.File;
import java.util.List;

import com.caldavel.licence.model.ApplicationType;
import com.caldavel.licence.model.Licence;
import com.caldavel.licence.model.exceptions.ExpiredLicenceException;
import com.caldavel.licence.model.exceptions.MaintenanceExpiredException;

public class LicenceValidator {
	public LicenceValidator(ApplicationType type, String url, String releaseDate, File licenceFile) {
	}

	public Licence getHighestValidLicence() throws MaintenanceExpiredException, ExpiredLicenceException {
		return null;
	}

	public Licence getHighestOutOfMaintenanceLicence() {
		return null;
	}

	public Licence getHighestExpiredLicence() {
		return null;
	}

	public static String getLicenceFilePath(String directory) {
		return new File(directory, "licence.key").getPath();
	}

	public static List<Licence> getLicencesFromStr(String licenceText) {
		return null;
	}

	public static Licence getHighestLicence(List<Licence> licences, ApplicationType type, String url, String releaseDate) {
		return null;
	}
}
