/*
 * Creates one plain, unstarted Thread per Runnable, with default settings.
 */
package com.alrozo.android.twitter;

import java.util.concurrent.ThreadFactory;

public class AlrozoThreadFactory implements ThreadFactory{

	public Thread newThread(Runnable r) {
		return new Thread(r);
	}

}
