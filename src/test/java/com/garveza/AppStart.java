/*
 * Robolectric entry point that prints what the login screen shows. When a phone system property is
 * given, it types that number and taps login. If the app moved on, it starts MainActivity from
 * that intent and prints its screen. print walks the view tree depth first, writing each visible
 * TextView's text, or its hint in brackets when the text is empty.
 */
package com.garveza;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garveza.activity.LoginActivity;
import com.garveza.activity.MainActivity;
import com.garveza.two.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=AppStart [-Dphone=NUMBER].
 * Prints the text the launcher screen shows; with -Dphone it types the number, taps 登录
 * and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		System.out.println("== " + login.getClass().getSimpleName());
		print(login.getWindow().getDecorView());
		String phone = System.getProperty("phone");
		if (phone == null || phone.isEmpty()) {
			return;
		}
		((EditText) login.findViewById(R.id.et_phone)).setText(phone);
		login.findViewById(R.id.tv_login).performClick();
		// A refused number leaves no started activity; that is reported instead of building the
		// main screen.
		Intent next = Shadows.shadowOf(login).getNextStartedActivity();
		if (next == null) {
			System.out.println("(stays on the login screen)");
			return;
		}
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Runs work posted during setup, such as the fragment transaction, before printing.
		ShadowLooper.idleMainLooper();
		System.out.println("== " + main.getClass().getSimpleName());
		print(main.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			// An invisible view ends the walk for its whole subtree, so hidden dialogs print
			// nothing.
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text.length() > 0) {
				System.out.println(text);
			} else if (hint != null) {
				System.out.println("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
