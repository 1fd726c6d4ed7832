package com.velmevel.tunner;

//device specific settings
public class DeviceManager {
	// When set, showAdPrv leaves the banner hidden. Nothing sets it.
	public static boolean Marshall = false;
}
