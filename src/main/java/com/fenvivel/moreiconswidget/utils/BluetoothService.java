/*
 * Creates one BluetoothService_eclair on first use and keeps it behind the abstract start, stop
 * and status calls. Because getInstance is synchronized, concurrent first calls still create a
 * single instance. setApplication is how that instance is given an Application.
 */
package com.fenvivel.moreiconswidget.utils;

import android.app.Application;

/**
 * Bluetooth control for the toggle. getInstance hands out the one implementation,
 * BluetoothService_eclair.
 */
public abstract class BluetoothService {

	private static BluetoothService instance;

	public static synchronized BluetoothService getInstance() {
		if (instance == null) {
			instance = new BluetoothService_eclair();
		}
		return instance;
	}

	public abstract boolean startBluetooth();

	public abstract boolean stopBluetooth();

	public abstract boolean isBluetoothEnabled();

	public abstract void setApplication(Application application);
}
