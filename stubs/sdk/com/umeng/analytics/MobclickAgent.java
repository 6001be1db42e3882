// Stand-in for the analytics service's client (no jar on Maven Central holds these members):
// only the calls that KKActivity makes, reporting nothing.
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {

	/**
	 * Empty here, whereas the real client turns on crash reporting.
	 */
	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}
}
