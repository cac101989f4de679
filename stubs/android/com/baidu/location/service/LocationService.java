// Stand-in for the Baidu location SDK's LocationService (outside SDK, not shipped here): a device
// that, once started, posts on the main looper one BDLocation to each registered listener.
// The city comes from the system property baidu.location.city (default 北京); an empty value means
// the location failed: loc type 167 and no city. Otherwise loc type 161.
package com.baidu.location.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.List;

public class LocationService {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private LocationClientOption defaultOption;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			String city = System.getProperty("baidu.location.city", "北京");
			BDLocation location = city.length() == 0
					? new BDLocation(BDLocation.TypeServerError, null)
					: new BDLocation(BDLocation.TypeNetWorkLocation, city);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationService(Context context) {
	}

	public boolean registerListener(BDLocationListener listener) {
		if (listener == null || listeners.contains(listener)) {
			return false;
		}
		listeners.add(listener);
		return true;
	}

	public void unregisterListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean setLocationOption(LocationClientOption option) {
		if (option == null) {
			return false;
		}
		this.option = option;
		return true;
	}

	public LocationClientOption getDefaultLocationClientOption() {
		if (defaultOption == null) {
			defaultOption = new LocationClientOption();
		}
		return defaultOption;
	}

	public LocationClientOption getOption() {
		if (option == null) {
			option = new LocationClientOption();
		}
		return option;
	}

	public void start() {
		handler.removeCallbacks(report);
		handler.post(report);
	}

	public void stop() {
		handler.removeCallbacks(report);
	}
}
