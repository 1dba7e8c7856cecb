package com.talreren.camerasdk.io;

import java.util.Map;

/**
 * Where an image is downloaded from, with the request headers to send.
 */
public class DcsHttpDownloadConfig {
    public String Url;
    /**
     * Header name to value, each sent as one request header.
     */
    public Map<String, String> header;
}
