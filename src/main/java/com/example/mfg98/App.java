/*
 * Creates the process-wide LocationService and loads saved user state into UserMsg's static fields
 * before any activity starts.
 */
package com.example.mfg98;

import android.app.Application;

import com.baidu.location.service.LocationService;

public class App extends Application {
	public LocationService locationService;

	@Override
	public void onCreate() {
		super.onCreate();
		locationService = new LocationService(getApplicationContext());
		UserMsg.init(this);
	}
}
