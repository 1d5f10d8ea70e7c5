package com.fenvivel.moreiconswidget.utils;

import android.app.Application;

import com.fenvivel.moreiconswidget.global.AndLogger;

import java.lang.reflect.Method;

/**
 * Bluetooth control through BluetoothAdapter, which is reached only by reflection, so this class
 * names it nowhere at compile time.
 */
public class BluetoothService_eclair extends BluetoothService
{
	public static final AndLogger log = new AndLogger("MIW - BluetoothService_eclair").setLoggingEnabled(false);

	Object btAdapter = null;

	public BluetoothService_eclair()
	{
		log.i("# in BluetoothService_eclair");

		// If the class or method cannot be found the exception is caught and btAdapter stays null,
		// which makes every later call return false.
		try
		{
			log.i("Loading BluetoothAdapter");
			@SuppressWarnings("rawtypes")
            Class btAdapterClass = Class.forName("android.bluetooth.BluetoothAdapter");

			// get the default bluetooth adapter through reflection
			log.i("Accessing method getDefaultAdapter");
			Method method = btAdapterClass.getMethod("getDefaultAdapter");

			log.i("Invoking method getDefaultAdapter");
			// getDefaultAdapter is static, hence no target object; a device without Bluetooth
			// yields null here.
			btAdapter = method.invoke(null);

			if (btAdapter == null)
			{
				log.e("Error: BluetoothAdapter is null");
			}
		}
		catch(Exception e)
		{
			log.e("Error: There was a problem loading the BluetoothAdapter", e);
		}

    }

	@Override
	public boolean startBluetooth()
	{
		log.i("# in startBluetooth");

		Boolean connected = false;

		try
		{
			// check if the bluetooth adapter is loaded
			if (btAdapter != null)
			{
				log.i("Accessing method enable");
				Method method = btAdapter.getClass().getMethod("enable");

				log.i("Invoking method enable");
				// Reports what the enable call returns; a null result fails the cast and unboxing,
				// is caught, and leaves false.
				connected = (Boolean) method.invoke(btAdapter);
			}
			else
			{
				log.e("BluetoothAdapter is null");
			}
		}
		catch(Exception e)
		{
			log.e("Error: There was a problem starting the bluetooth", e);
		}
		return connected;
	}

	@Override
	public boolean stopBluetooth()
	{
		log.i("# in stopBluetooth");

		boolean b = false;

		try
		{
			// check if the bluetooth adapter is loaded
			if (btAdapter != null)
			{
				log.i("Accessing method disable");
				Method method = btAdapter.getClass().getMethod("disable");

				log.i("Invoking method disable");
				Object ret = method.invoke(btAdapter);
				// A null result fails this cast and unboxing, is caught, and leaves false.
				b = (Boolean)ret;

				log.i("return value is " + b);
			}
			else
			{
				log.e("BluetoothAdapter is null");
			}
		}
		catch(Exception e)
		{
			log.e("Error: There was a problem stopping bluetooth", e);
		}
		return b;
	}

	@Override
	public boolean isBluetoothEnabled()
	{
		log.i("# in isBluetoothEnabled");

		boolean b = false;
		try
		{
			// check if the bluetooth adapter is loaded
			if (btAdapter != null)
			{
				// check if isEnabled exists in class
				log.i("Accessing method isEnabled");
				Method method = btAdapter.getClass().getMethod("isEnabled");

				// check if isEnabled is true or false
				log.i("Invoking method isEnabled");
				Object ret = method.invoke(btAdapter);
				// As in stopBluetooth, a null result ends in the catch and reports disabled.
				b = (Boolean)ret;

				// report back if bluetooth is enabled
				log.i("Return value is " + b);
			}
			else
			{
				log.e("BluetoothAdapter is null");
			}
		}
		catch (Exception e)
		{
			log.e("Error checking bluetooth status", e);
		}

		return b;
	}

	@Override
	public void setApplication(Application application)
	{
	}
}
