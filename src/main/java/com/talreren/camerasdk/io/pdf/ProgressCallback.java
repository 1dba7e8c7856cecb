/*
 * Reports bytes read so far against a total and a done flag; returning false refuses.
 */
package com.talreren.camerasdk.io.pdf;

interface ProgressCallback {
    boolean onProgress(long progress, long max, boolean done);
}
