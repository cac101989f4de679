// Stand-in for the Baidu location SDK (outside SDK, not shipped here): the location options.
// The stand-in device has nothing to tune, so it is a plain holder handed to LocationService.
package com.baidu.location;

public class LocationClientOption {
}
