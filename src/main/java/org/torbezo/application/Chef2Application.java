/*
 * Application subclass whose creation hook only defers to the platform base class.
 */
package org.torbezo.application;

import android.app.Application;

public class Chef2Application extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
