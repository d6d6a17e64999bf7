/*
 * Stand-in for the offer-wall service's banner settings (com.nd.dianjin): the plain
 * banner stand-in draws nothing, so the settings are taken and not kept.
 */
package com.nd.dianjin.resource;

import com.nd.dianjin.OfferBanner.OfferBannerStyle;

public class BannerConfig {
	public void setBackgroundColor(int color) {
	}

	public void setDetailColor(int color) {
	}

	public void setNameColor(int color) {
	}

	public void setRewardColor(int color) {
	}

	public void setBannerStyle(OfferBannerStyle style) {
	}
}
