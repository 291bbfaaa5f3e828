/*
 * Accelerometer listener that calls an OnShakeListener whenever any single axis exceeds a
 * threshold, and is active only between onResume and onPause. The threshold is reread from
 * preferences on every event, so a new sensitivity applies without re-registering.
 */
package com.garveza.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇: 加速度任一方向超过阈值时回调 onShake。
 * 阈值是 "data" 中的 "abc"(设置页灵敏度条写入 10 到 19,越小越灵敏),未设置时为 16。
 */
public class ShakeUtils implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	private Context mContext;
	private SensorManager mSensorManager;
	private OnShakeListener mOnShakeListener;

	public ShakeUtils(Context context) {
		mContext = context;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener onShakeListener) {
		mOnShakeListener = onShakeListener;
	}

	public void onResume() {
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void onPause() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int threshold = mContext.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("abc", 16);
		float[] values = event.values;
		// Each axis is checked separately, not as a combined magnitude: with threshold 16, (3,
		// 9.8, 17) fires and (12, 12, 12) does not. Every qualifying event fires again.
		if (Math.abs(values[0]) > threshold || Math.abs(values[1]) > threshold
				|| Math.abs(values[2]) > threshold) {
			if (mOnShakeListener != null) {
				mOnShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
