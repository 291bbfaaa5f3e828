/*
 * Vibrates the device once for a given number of milliseconds through the system vibrator service.
 */
package com.garveza.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibratorHelper {

	/** 震动 milliseconds 毫秒 */
	public static void Vibrate(Activity activity, long milliseconds) {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}
}
