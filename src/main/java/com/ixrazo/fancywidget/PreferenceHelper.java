package com.ixrazo.fancywidget;

import android.content.SharedPreferences;

/**
 * Wrapper class for SharedPreferences.<br>
 * <br>
 * This class provides convenient methods to access the data
 * in the shared preferences, it does the error handling and
 * simplifies the steps of passing parameters.
 * 
 */
public abstract class PreferenceHelper {
	/**
	 * Assigned by subclass constructors. It stays null when they get no context; then every getter
	 * returns its default and every setter is a no-op.
	 */
	protected SharedPreferences mPrefs = null;

	/**
	 * Gets the string value for a key.<br>
	 * 
	 * @param key
	 *            the key to store the stirng
	 * @param defVal
	 *            the default string value if key does not exist
	 * @return the string value for the specified key
	 */
	public String getStringKey(String key, String defVal) {
		String retVal = defVal;

		// The SharedPreferences getters throw ClassCastException when the key holds a value of
		// another type. Only getIntStringKey catches exceptions.
		if (mPrefs != null)
			retVal = mPrefs.getString(key, defVal);
		
		return retVal;
	}

	/**
	 * Sets the string value for a key.<br>
	 * 
	 * @param key
	 *            the key to store the stirng
	 * @param val
	 *            the string value to set for the key
	 */
	public void setStringKey(String key, String val) {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			// A null value removes the key, so the next read returns the caller's default.
			editor.putString(key, val);
			// commit() writes synchronously. Each setter commits on its own, so several setters in
			// a row cause several writes, and their changes are not applied together.
			editor.commit();
		}
	}

	/**
	 * Gets the integer value for a key.<br>
	 * 
	 * @param key
	 *            the key to store the integer value
	 * @param defVal
	 *            the default integer value if key does not exist
	 * @return the integer value for the specified key
	 */
	public int getIntKey(String key, int defVal) {
		int retVal = defVal;

		if (mPrefs != null)
			retVal = mPrefs.getInt(key, defVal);

		return retVal;
	}

	/**
	 * Sets the integer value for a key.<br>
	 * 
	 * @param key
	 *            the key to store the integer value
	 * @param val
	 *            the integer value to set for the key
	 */
	public void setIntKey(String key, int val) {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(key, val);
			editor.commit();
		}
	}

	/**
	 * Gets the long value for a key.<br>
	 * 
	 * @param key
	 *            the key to store the long value
	 * @param defVal
	 *            the default long value if key does not exist
	 * @return the long value for the specified key
	 */
	public long getLongKey(String key, long defVal) {
		long retVal = defVal;

		if (mPrefs != null)
			retVal = mPrefs.getLong(key, defVal);

		return retVal;
	}

	/**
	 * Sets the long value for a key.<br>
	 * 
	 * @param key
	 *            the key to store the long value
	 * @param val
	 *            the long value to set for the key
	 */
	public void setLongKey(String key, long val) {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putLong(key, val);
			editor.commit();
		}
	}

	/**
	 * Gets the boolean value for a key.<br>
	 * 
	 * @param key
	 *            the key to store the boolean value
	 * @param defVal
	 *            the default boolean value if key does not exist
	 * @return the boolean value for the specified key
	 */
	public boolean getBooleanKey(String key, boolean defVal) {
		boolean retVal = defVal;
		
		if (mPrefs != null)
			retVal = mPrefs.getBoolean(key, defVal);
		
		return retVal;
	}
	
	/**
	 * Sets the boolean value for a key.<br>
	 * 
	 * @param key
	 *            the key to store the boolean value
	 * @param val
	 *            the boolean value to set for the key
	 */
	public void setBooleanKey(String key, boolean val) {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(key, val);
			editor.commit();
		}
	}
	
    /**
	 * Gets the float value for a key.<br>
	 * 
	 * @param key
	 *            the key to store the float value
	 * @param defVal
	 *            the default float value if key does not exist
	 * @return the float value for the specified key
	 */
	public float getFloatKey(String key, float defVal) {
		float retVal = defVal;

		if (mPrefs != null)
			retVal = mPrefs.getFloat(key, defVal);
		
		return retVal;
	}

	/**
	 * Sets the float value for a key.<br>
	 * 
	 * @param key
	 *            the key to store the float value
	 * @param val
	 *            the float value to set for the key
	 */
	public void setFloatKey(String key, float val) {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putFloat(key, val);
			editor.commit();
		}
	}

	/**
	 * Gets the integer value of a key that is stored as a string.
	 * 
	 * @param key
	 *            the key to store the string value
	 * @param defVal
	 *            the default integer value if key does not exist or
	 *            its value cannot be parsed
	 * @return the parsed integer value for the specified key
	 */
	public int getIntStringKey(String key, int defVal) {
		int retVal = defVal;

		try {
			// A missing key passes null to parseInt, which throws NumberFormatException just as
			// non-numeric text does; both cases give defVal. For example "3" gives 3, while "abc"
			// or " 3" give defVal because parseInt does not trim.
			retVal = Integer.parseInt(getStringKey(key, null));
		}
		catch (Exception e) {
		}

		return retVal;
	}
}
