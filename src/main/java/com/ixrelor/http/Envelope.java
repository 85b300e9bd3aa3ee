/*
 * Pairs a request callback with a string key; holds only fields.
 */
package com.ixrelor.http;

import com.ixrelor.net.RequestCallback;

public class Envelope {
    public RequestCallback payload;
    public String key;
}
