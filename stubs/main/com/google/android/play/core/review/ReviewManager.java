package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

/**
 * Stand-in for Play Core's in-app review manager. A request gives a ReviewInfo unless a test has
 * made requests fail; the review flow then completes successfully, as Play's does whatever the user
 * does (it never tells whether a review was left).
 */
public class ReviewManager {
    private static Exception requestError;

    ReviewManager() {
    }

    /** Makes every later request fail with this exception; null makes them succeed again. */
    public static void setRequestError(Exception error) {
        requestError = error;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return requestError != null ? new Task<>(null, requestError) : new Task<>(new ReviewInfo(), null);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(null, null);
    }
}
