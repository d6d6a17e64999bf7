/*
 * Stand-in for the offer-wall service's ad banner (com.nd.dianjin): a plain View.
 */
package com.nd.dianjin;

import android.content.Context;
import android.view.View;

import com.nd.dianjin.resource.BannerConfig;

public class OfferBanner extends View {
	public enum AnimationType {
		ANIMATION_PUSHLEFT
	}

	public enum OfferBannerStyle {
		ORANGE
	}

	public OfferBanner(Context context, int refreshMillis, AnimationType animationType, BannerConfig config) {
		super(context);
	}
}
