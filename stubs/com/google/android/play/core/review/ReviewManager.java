package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the store's in-app review, which needs the store app on a device: a request gives
 * a token for this package, and a launch with it completes, as the store's flow does, without
 * saying whether a review was left.
 */
public class ReviewManager {
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo(context.getPackageName()));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        if (!reviewInfo.packageName.equals(activity.getPackageName())) {
            return Tasks.forException(new IllegalArgumentException("The review token is another app's"));
        }
        // The flow completes at once here with no review dialog shown, while the Play Store may
        // show one first.
        return Tasks.forResult(null);
    }
}
