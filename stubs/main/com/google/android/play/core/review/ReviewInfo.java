package com.google.android.play.core.review;

/**
 * Stand-in for Play Core's ReviewInfo: the go-ahead for one review flow.
 */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
