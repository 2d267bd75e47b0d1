/*
 * Stand-in for the AdMob ad banner, an ad service that is not rebuilt here. It is a plain View
 * with the members the app calls; it requests and shows no ad.
 */
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void requestFreshAd() {
	}
}
