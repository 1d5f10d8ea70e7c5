/*
 * Wraps android.util.Log with a fixed tag, and passes each d, i, v, w and e call through only when
 * doLog() allows it. Instances are built with a tag and are often configured by chaining
 * setLoggingEnabled onto the constructor.
 */
package com.fenvivel.moreiconswidget.global;

import android.util.Log;

public class AndLogger {
	/**
	 * Shared by every instance: when true, it turns output on even for loggers whose own flag is
	 * off.
	 */
	public static boolean userLoggingEnabled = false;
	private boolean loggingEnabled;
	private String logTag;
	
	public AndLogger(String tag) {
		loggingEnabled = true;
		this.logTag = tag;
	}
	
	public AndLogger(Class<?> c) {
		loggingEnabled = true;
		this.logTag = ClassUtils.getClassName(c);
	}
	
	/**
	 * Either switch is enough; because the constructors turn the instance flag on, output stops
	 * only after setLoggingEnabled(false) while userLoggingEnabled is false.
	 */
	public boolean doLog() {
		return loggingEnabled || userLoggingEnabled;
	}

	public void d(String message) {
		if (doLog()) {
			Log.d(logTag, message);
		}
	}
	public void d(String message, Throwable t) {
		if (doLog()) {
			Log.d(logTag, message, t);
		}
	}
	public void i(String message) {
		if (doLog()) {
			Log.i(logTag, message);
		}
	}
	public void i(String message, Throwable t) {
		if (doLog()) {
			Log.i(logTag, message, t);
		}
	}
	public void v(String message) {
		if (doLog()) {
			Log.v(logTag, message);
		}
	}
	
	public void v(String message, Throwable t) {
		if (doLog()) {
			Log.v(logTag, message, t);
		}
	}
	
	public void w(String message) {
		if (doLog()) {
			Log.w(logTag, message);
		}
	}
	
	public void w(String message, Throwable t) {
		if (doLog()) {
			Log.w(logTag, message, t);
		}
	}
	public void e(String message) {
		if (doLog()) {
			Log.e(logTag, message);
		}
	}
	
	public void e(String message, Throwable t) {
		if (doLog()) {
			Log.e(logTag, message, t);
		}
	}
	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	/**
	 * Returns this so the call can chain onto the constructor.
	 */
	public AndLogger setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
		return this;
	}
}
