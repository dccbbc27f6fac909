/*
 * Holds client identity values and writes two of them, the app id and the user agent, onto an
 * OkHttp request builder.
 */
package com.layer.transport.client;

import com.squareup.okhttp.Request;

import java.util.UUID;

public class ClientHeaders {
    private final Integer version = 7;
    private final UUID appId;
    private final String platform;
    private final String sdkVersion;
    private final String userAgent;

    public ClientHeaders(UUID appId, String platform, String sdkVersion, String userAgent) {
        this.appId = appId;
        this.platform = platform;
        this.sdkVersion = sdkVersion;
        this.userAgent = userAgent;
    }

    public UUID getAppId() {
        return appId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getUserAgent() {
        return userAgent;
    }

    private static String toStringOrEmpty(Object o) {
        // A null value becomes an empty string, so the header is still sent, with an empty value.
        return (o == null ? "" : o.toString());
    }

    public Request.Builder applyHeaders(Request.Builder requestBuilder) {
        // header() replaces any earlier value under the same name, and the same builder is
        // returned so the caller can keep chaining.
        return requestBuilder.header("LAYER-APP-ID", toStringOrEmpty(getAppId()))
                .header("User-Agent", toStringOrEmpty(getUserAgent()));
    }
}
