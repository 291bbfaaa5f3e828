/*
 * Stand-in for xUtils 2.x (com.lidroid.xutils), which no package registry serves here:
 * only the view injection the app calls.
 */
package com.lidroid.xutils;

import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

	/** Sets each field of target marked @ViewInject(id) to view.findViewById(id). */
	public static void inject(Object target, View view) {
		// Sets fields only; xUtils also binds event methods such as @OnClick.
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(target, view.findViewById(inject.value()));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
