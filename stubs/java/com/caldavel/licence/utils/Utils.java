// Stand-in for the maker's licence library (not available): its date helper.
package com.caldavel.licence.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Utils {
	public static long getDateFromStr(String yyyyMMdd) {
		try {
			return new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(yyyyMMdd, e);
		}
	}
}
