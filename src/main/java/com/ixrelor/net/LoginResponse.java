/*
 * Reads id, userId and ttl from a login reply only when the base parse reported "RET_OK";
 * otherwise they stay "". The parsed JSON is discarded afterwards, so callers must use these
 * fields.
 */
package com.ixrelor.net;

public class LoginResponse extends JsonResponse {

	public String id = "";
	public String userId = "";
	public String ttl = "";

	@Override
	public void parse(String login_string) {
		super.parse(login_string);
		try {
			if (resultCode.equals("RET_OK")) {

				id = getStringOrEmpty(json, "id");
				userId = getStringOrEmpty(json, "userId");
				ttl = getStringOrEmpty(json, "ttl");
			}
		} catch (Exception e) {
			resultCode = "FORMAT_ERROR";
		} finally {
			json = null;
		}

	}
}
