/*
 * Builds a DefaultHttpClient with two schemes: http on port 80 over plain sockets, and https on
 * port 443 over the library's default SSL socket factory. A BasicClientConnectionManager holds one
 * connection, so each client runs one request at a time.
 */
package com.cyrobex.tdlink.bm.util;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpParams;

/**
 * Builds the HTTP client for the tele-health posts, for http and https, with the given params.
 */
public class MySSLSocketFactory {

    public static HttpClient createMyHttpClient(HttpParams params) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new DefaultHttpClient(new BasicClientConnectionManager(registry), params);
    }
}
