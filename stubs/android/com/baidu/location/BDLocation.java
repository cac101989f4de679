// Stand-in for the Baidu location SDK (outside SDK, not shipped here): one located position,
// as LocationService reports it to the app: the result code and the city name.
package com.baidu.location;

public class BDLocation {

	/** 定位成功（网络定位）。 */
	public static final int TypeNetWorkLocation = 161;
	/** 定位失败（服务端定位失败）。 */
	public static final int TypeServerError = 167;

	private final int locType;
	private final String city;

	public BDLocation(int locType, String city) {
		this.locType = locType;
		this.city = city;
	}

	public int getLocType() {
		return locType;
	}

	public String getCity() {
		return city;
	}
}
