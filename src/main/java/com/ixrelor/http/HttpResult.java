/*
 * Holds what an HttpRequest call produced: the decoded body and any response cookie; fields start
 * empty, null or zero.
 */
package com.ixrelor.http;

import com.ixrelor.net.RequestCallback;

public class HttpResult {
    public String body;
    public String cookie;
    public int status;
    public RequestCallback payload;

    public HttpResult() {
        this.body = "";
        this.cookie = "";
        this.payload = null;
        this.status = 0;
    }
}
