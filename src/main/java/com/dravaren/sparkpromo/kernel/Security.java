package com.dravaren.sparkpromo.kernel;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Security
{
	// Returns an id of this device combined with the given id: the same on every call on one device,
	// 36 characters long.
	public static String getUniqueDeviceId(Context context, String uniqueId)
	{
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String combined = deviceId + uniqueId;

		return UUID.nameUUIDFromBytes(combined.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
