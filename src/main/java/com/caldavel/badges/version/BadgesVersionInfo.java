/*
 * Holds one public string constant that identifies the badges release.
 */
package com.caldavel.badges.version;

public class BadgesVersionInfo {
    public static final String releaseDate = "20200211";
}
