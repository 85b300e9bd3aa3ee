/*
 * Callbacks that HttpClient's handler calls on its own thread, one for each kind of message it
 * dispatches.
 */
package com.ixrelor.net;

import com.ixrelor.http.HttpResult;

public interface RequestCallback
{
	  void onMessage(String key);
	  void onResult(ResultHolder ev);
	  void onResponse(int statuscode, HttpResult hr);
}
