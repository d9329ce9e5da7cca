/*
 * Badge-level run counters, inheriting all behaviour from BaseRunStats unchanged.
 */
package com.caldavel.engine.runparams;

public class BadgeRunStats extends BaseRunStats{}
