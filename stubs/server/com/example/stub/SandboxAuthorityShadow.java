package com.example.stub;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a part of Android that Robolectric leaves out, so that MainActivity (an ActivityGroup)
 * can launch its tab activities through LocalActivityManager under Robolectric: the framework asks
 * whether the intent is an SDK-sandbox activity, which Robolectric's ActivityThread cannot answer.
 * An app's own activity never is one. Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class SandboxAuthorityShadow {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
