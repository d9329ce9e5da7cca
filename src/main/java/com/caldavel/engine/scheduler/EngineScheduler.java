/*
 * Abstract subclass of java.util.TimerTask that adds no members.
 */
package com.caldavel.engine.scheduler;

import java.util.TimerTask;

abstract public class EngineScheduler extends TimerTask {
}
