/*
 * Carries the listener whose onResult HttpClient's handler calls for message 6200, passing this
 * holder.
 */
package com.ixrelor.net;

public class ResultHolder {
	public RequestCallback listener;

}
