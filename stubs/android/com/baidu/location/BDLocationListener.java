// Stand-in for the Baidu location SDK (outside SDK, not shipped here): the callback that
// LocationService calls on the main thread with each location it reports.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
