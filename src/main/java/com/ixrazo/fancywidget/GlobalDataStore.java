package com.ixrazo.fancywidget;

/**
 * Class for storing global data.<br>
 * 
 */
public class GlobalDataStore {
	/**
	 * -1 means no level has been set yet. The value is held only in process memory, not in
	 * preferences, so it returns to -1 when the process restarts.
	 */
	private static int mBatteryLevel = -1;

	/**
	 * Gets the battery level.
	 * 
	 * @return the battery level
	 */
	public static int getBatteryLevel() {
		return mBatteryLevel;
	}

	/**
	 * Sets the battery level.
	 * 
	 * @param batteryLevel
	 *            the new battery level
	 */
	public static void setBatteryLevel(int batteryLevel) {
		mBatteryLevel = batteryLevel;
	}
}
