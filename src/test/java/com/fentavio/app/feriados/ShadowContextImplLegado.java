/*
 * Shadow for ContextImpl that applies Robolectric's service-intent check only when the app targets
 * SDK 21 or later, so the app's implicit service intents can start in these tests.
 */
package com.fentavio.app.feriados;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Correction of the host, not app code: Android rejects an implicit service intent only from
 * target SDK 21 on, while Robolectric's ShadowContextImpl rejects it for every target.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowContextImplLegado extends ShadowContextImpl {
	/**
	 * Robolectric injects the shadowed ContextImpl here; its application info supplies the target
	 * SDK.
	 */
	@RealObject
	private Context contexto;

	@Override
	protected void validateServiceIntent(Intent service) {
		if (contexto.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
