/*
 * Stand-in for the offer-wall service's callback (com.nd.dianjin): the reward for
 * opening an app installed from the offer wall.
 */
package com.nd.dianjin.listener;

public interface AppActivatedListener {
	void onAppActivatedResponse(int responseCode, Float money);
}
