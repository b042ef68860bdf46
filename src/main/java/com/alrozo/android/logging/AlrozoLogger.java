package com.alrozo.android.logging;

import android.util.Log;

import java.util.logging.Level;

/**
 * Each getLogger call returns a new instance, so a setLevel call affects only that one instance.
 */
public class AlrozoLogger {
	
	Level logLevel = Level.SEVERE;

	public static AlrozoLogger getLogger() {
		return new AlrozoLogger();
	}
	
	/**
	 * Always written, whatever the level.
	 */
	public void severe(String str){
		Log.e("Alrozo",str);
	}
	
	public void fine(String str){
		// A message passes when its level is at or above the logger's: with the default SEVERE
		// (1000) fine messages (500) are not written, with FINE they are.
		if(Level.FINE.intValue() >= logLevel.intValue())
			Log.d("Alrozo", str);
	}
	
	public void info(String str){
		if(Level.INFO.intValue() >= logLevel.intValue())
			Log.i("Alrozo", str);
	}
	
	public void setLevel(Level level){
		logLevel = level;
	}
}
