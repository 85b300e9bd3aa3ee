/*
 * Wraps one HttpURLConnection per instance: the constructor opens and configures it, setBody
 * prepares the request text, optionally AES-encrypted, and execute or executeGet sends the request
 * and fills the HttpResult with the decoded body, plus the response cookie for execute. Both
 * execute methods disconnect in their finally blocks, so an instance serves one call. Errors are
 * printed and leave an empty or unchanged body rather than throwing.
 */
package com.ixrelor.http;

import com.ixrelor.log.Logger;
import com.ixrelor.util.AppEnvironment;
import com.ixrelor.util.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class HttpRequest {

    private HttpURLConnection connection = null;
    private URL url = null;
    private String method = "POST";
    private boolean jsonContent = false;
    private String body;
    /**
     * Created once in the constructor and returned by both execute methods, so repeated calls on
     * one instance return the same object.
     */
    private HttpResult response;
    private String cookie;

    /**
     * Captured when the class loads, so later changes to the default verifier do not affect
     * PLATFORM_HOSTS.
     */
    private static final HostnameVerifier PLATFORM_HOST_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    static final HostnameVerifier PLATFORM_HOSTS = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_HOST_VERIFIER.verify(hostname, session);
        }
    };

    /**
     * For HTTPS, the process-wide default socket factory is replaced first. Any failure parsing
     * the URL or opening the connection is only printed; connection then stays null and a later
     * execute returns an empty body.
     */
    public HttpRequest(String path, String method, boolean isHttps, boolean jsonContent, String cookie) {
        this.body = "";
        this.response = new HttpResult();
        this.cookie = "";
        if (isHttps) {
            useDefaultTrust();
        }
        try {
            this.url = new URL(path);
            this.method = method;
            this.cookie = cookie;
            this.jsonContent = jsonContent;
            this.connection = (HttpURLConnection) this.url.openConnection();
            applyMethod(method);
            configure();
            applyCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty method falls back to POST; a name the connection rejects raises
     * ProtocolException, which is printed and leaves the method unchanged.
     */
    private void applyMethod(String method) {
        String str = "POST";
        this.method = method;
        try {
            if (this.method == null || this.method.equals("")) {
                str = "POST";
            } else {
                str = this.method;
            }
            this.connection.setRequestMethod(str);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connect timeout is 5 seconds and read timeout 30 seconds; Content-Type is added only for
     * JSON, and Accept-Language is always Traditional Chinese (Taiwan).
     */
    private void configure() {
        this.connection.setAllowUserInteraction(false);
        this.connection.setUseCaches(false);
        this.connection.setConnectTimeout(5000);
        this.connection.setReadTimeout(30000);
        if (this.jsonContent) {
            this.connection.addRequestProperty("Content-Type", "application/json");
        }
        this.connection.setRequestProperty("Accept-Language", "zh-TW");
    }

    private void applyCookie() {
        if (this.cookie != null && !this.cookie.equals("")) {
            this.connection.setRequestProperty("Cookie", this.cookie);
        }
    }

    /**
     * A null object gives an empty body, and so does a failure while encrypting; the resulting
     * body, plain or encrypted, is logged either way.
     */
    public void setBody(JSONObject jsonObject, boolean encrypt) {
        if (jsonObject == null) {
            this.body = "";
            return;
        }
        try {
            if (encrypt) {
                this.body = CryptoUtil.encryptAes(AppEnvironment.getKey(), AppEnvironment.getIv(), jsonObject.toString());
            } else {
                this.body = jsonObject.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.body = "";
        } finally {
            Logger.log("test", this.body);
        }
    }

    /**
     * Writes the body and reads the whole response. If opening the output stream fails, the
     * connection is reopened with output and input enabled and configured again before writing.
     */
    public HttpResult execute() {
        int status = 0;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        DataOutputStream wr = null;
        try {
            this.connection.connect();
            try {
                wr = new DataOutputStream(this.connection.getOutputStream());
            } catch (Exception e) {
                // The retry rebuilds the connection from scratch, so method, timeouts, headers and
                // cookie must be applied again as the constructor did.
                this.connection.disconnect();
                this.connection = (HttpURLConnection) this.url.openConnection();
                applyMethod(this.method);
                this.connection.setDoOutput(true);
                this.connection.setDoInput(true);
                configure();
                applyCookie();
                wr = new DataOutputStream(this.connection.getOutputStream());
            }
            wr.write(this.body.getBytes());
            wr.flush();
            wr.close();
            status = this.connection.getResponseCode();
            String encoding = charsetOf(this.connection.getContentType());
            // Status 200 through 299 is read from the input stream and any other from the error
            // stream, so a 404 page still becomes the result body.
            if (200 <= status && status <= 299) {
                in = this.connection.getInputStream();
            } else {
                in = this.connection.getErrorStream();
            }
            out = new ByteArrayOutputStream();
            // Copies one byte at a time until read returns -1 at end of stream.
            while (true) {
                int c = in.read();
                if (-1 != c) {
                    out.write(c);
                } else {
                    break;
                }
            }
            byte[] bs = out.toByteArray();
            out.close();
            // The charset that the Content-Type header names, when present, is used; otherwise the
            // platform default applies.
            if (encoding != null) {
                this.response.body = new String(bs, encoding);
            } else {
                this.response.body = new String(bs);
            }
            extractCookies();
        } catch (Exception e) {
            e.printStackTrace();
            this.response.body = "";
        } finally {
            try {
                wr.close();
                in.close();
                out.close();
                this.connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Logging runs after the finally block, so URL, request body and response body are logged
        // on success and failure alike.
        Logger.log("test", "url=>" + this.url);
        Logger.log("test", "param=>" + this.body);
        Logger.log("test", "response=>" + this.response.body);
        return this.response;
    }

    /**
     * Reads the response without writing a body or extracting cookies; it reads only the input
     * stream, so for an error status getInputStream throws and the body keeps its prior value.
     */
    public HttpResult executeGet() {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            this.connection.connect();
            String encoding = charsetOf(this.connection.getContentType());
            in = this.connection.getInputStream();
            out = new ByteArrayOutputStream();
            while (true) {
                int c = in.read();
                if (-1 == c) {
                    break;
                }
                out.write(c);
            }
            byte[] bs = out.toByteArray();
            out.close();
            if (encoding != null) {
                this.response.body = new String(bs, encoding);
            } else {
                this.response.body = new String(bs);
            }
        } catch (Exception e) {
            // on failure the result keeps its previous body
        } finally {
            try {
                in.close();
                out.close();
                this.connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.response;
    }

    /**
     * The charset a Content-Type value names, e.g. "text/html; charset=utf-8" gives "utf-8"; null
     * when it names none.
     */
    private static String charsetOf(String contentType) {
        // For "application/json; Charset=UTF-8; x=1" the search runs on the lower-cased text, then
        // the part after the 8 characters of charset= is cut at the next semicolon, giving "UTF-8"
        // in its original case.
        int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        return at < 0 ? null : contentType.substring(at + 8).split(";")[0].trim();
    }

    /**
     * Joins every value of the first Set-Cookie header, matched without regard to case, with "; ";
     * values a=1 and b=2 give "a=1; b=2". The null-key check skips the status-line entry.
     */
    private void extractCookies() {
        if (this.connection != null) {
            for (Map.Entry<String, List<String>> entry : this.connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("set-cookie")) {
                    String value = "";
                    for (String cookie : entry.getValue()) {
                        value = value + cookie + "; ";
                    }
                    if (!(value == null || value.length() <= 0)) {
                        value = value.substring(0, value.lastIndexOf("; "));
                    }
                    this.response.cookie = value;
                    return;
                }
            }
        }
    }

    /**
	 * https信任管理器
	 */
	private static void useDefaultTrust() {
		// Builds a TLS context from the platform's default trust store and installs its socket
		// factory as the default for later HttpsURLConnections in the process; on failure the
		// previous default stays.
		try { 
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("TLS"); 
            sc.init(null, trustManagers, new SecureRandom()); 
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
		    e.printStackTrace();
		} 
	}
}
