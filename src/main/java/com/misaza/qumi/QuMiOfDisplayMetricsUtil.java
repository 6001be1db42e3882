/*
 * Reads the default display's density and the configuration's screen size class once at
 * construction, and serves both for the request parameters.
 */
package com.misaza.qumi;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class QuMiOfDisplayMetricsUtil {
	private Context context;
	private DisplayMetrics dm;
	private Configuration cfg;

	public QuMiOfDisplayMetricsUtil(Context activity) {
		context = activity;
		dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		
		cfg = context.getResources().getConfiguration();
	}
	
	public final int getDensityDpi()
	{
		return dm.densityDpi;
	}

	public final int getScreenLayout()
	{
		// Keeps only the size bits, e.g. 2 for a normal screen or 4 for xlarge, and 0 when
		// undefined.
		return cfg.screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
