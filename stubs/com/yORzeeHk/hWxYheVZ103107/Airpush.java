/*
 * Stand-in for the Airpush ad SDK (push-notification ads), which can't be had here.
 * It only lets the app's code run: it shows no ads and sends nothing.
 */
package com.yORzeeHk.hWxYheVZ103107;

import android.content.Context;

public class Airpush {
	public Airpush(Context context) {
	}

	public void startPushNotification(boolean test) {
	}
}
