package com.google.android.play.core.review;

/** Stand-in for the store's review token: the package whose review it asks for. */
public class ReviewInfo {
    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
