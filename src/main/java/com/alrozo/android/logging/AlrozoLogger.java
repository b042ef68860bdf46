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
		// Example with java.util.logging values: the default SEVERE is 1000 and FINE is 500, so
		// fine messages pass. A level of FINEST (300) blocks them.
		if(logLevel.intValue() >= Level.FINE.intValue())
			Log.d("Alrozo", str);
	}
	
	public void info(String str){
		if(logLevel.intValue() >= Level.INFO.intValue())
			Log.i("Alrozo", str);
	}
	
	public void setLevel(Level level){
		logLevel = level;
	}
}
