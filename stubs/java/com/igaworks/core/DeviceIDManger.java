// Stand-in for the maker's common SDK: hands out the device's kept ad id and its puid.
package com.igaworks.core;

import android.content.Context;
import android.util.Log;

import com.igaworks.dao.CoreIDDAO;

public class DeviceIDManger {

	private static DeviceIDManger instance;

	public static synchronized DeviceIDManger getInstance(Context context) {
		if (instance == null) instance = new DeviceIDManger();
		return instance;
	}

	// Calls back on the calling thread.
	public void getAndroidADID(Context context, AdvertisingIdClient.ADIDCallbackListener listener) {
		listener.onResult(new AdvertisingIdClient.AdInfo(CoreIDDAO.getInstance().getGoogleAdId(context)));
	}

	public String getAESPuid(Context context) {
		try {
			return AESGetPuid.encrypt(CoreIDDAO.getInstance().getGoogleAdId(context));
		} catch (Exception e) {
			Log.e("IgawCommon", "puid error: " + e.getMessage());
			return "";
		}
	}
}
