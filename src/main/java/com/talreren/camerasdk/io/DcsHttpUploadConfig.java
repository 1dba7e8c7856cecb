package com.talreren.camerasdk.io;

import java.util.Map;

/**
 * Where and how buffer entries are uploaded: each file goes as a multipart part named Name, with
 * the form fields and headers given.
 */
public class DcsHttpUploadConfig {
    /**
     * The address every file is sent to.
     */
    public String Url;
    /** the name of the file part */
    public String Name;
    /** 0 (the default) and 1 pick the two HTTP methods that carry a body: POST and PUT */
    public int UploadMethod;
    /** 0 sends the file as it is, 1 as Base64 text */
    public int DataFormat;
    /** put before the file name, which is the time in milliseconds */
    public String FilePrefix;
    /**
     * Form fields sent in the same multipart body as the file part.
     */
    public Map<String, String> FormField;
    /**
     * Header name to value, sent with every upload request.
     */
    public Map<String, String> Header;
}
