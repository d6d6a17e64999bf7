/*
 * Stand-in for the coin-account service's callback (com.nd.dianjin): a response code
 * and its value.
 */
package com.nd.dianjin.webservice;

public interface WebServiceListener<T> {
	void onResponse(int responseCode, T t);
}
