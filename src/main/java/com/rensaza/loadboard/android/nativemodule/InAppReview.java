/*
 * Lets JavaScript start the Google Play in-app review flow and receive the outcome through one
 * callback. It first checks Google Play services. It then requests review info and, on success,
 * launches the flow on the current activity. The callback gets a single boolean on the success and
 * no-activity paths, or two strings (a label and a message) on error paths, so JavaScript must
 * tell these shapes apart.
 */
package com.rensaza.loadboard.android.nativemodule;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class InAppReview extends ReactContextBaseJavaModule {

  private final ReactApplicationContext context;

  public InAppReview(ReactApplicationContext reactContext) {
    super(reactContext);

    this.context = reactContext;
  }

  @Override
  public String getName() {
    return "NativeInAppReview";
  }

  @ReactMethod
  public void requestAppReview(final Callback callback) {
    GoogleApiAvailability googleApiAvailablility = GoogleApiAvailability.getInstance();

    // Any availability result other than SUCCESS goes to the error branch.
    if (googleApiAvailablility.isGooglePlayServicesAvailable(this.context) == ConnectionResult.SUCCESS) {
      // A new review manager is created for every request.
      final ReviewManager reviewManager = ReviewManagerFactory.create(this.context);
      Task<ReviewInfo> request = reviewManager.requestReviewFlow();
      // Each branch of this listener invokes the callback exactly once, as a React Native callback
      // allows.
      request.addOnCompleteListener(requestTask -> {
        if (requestTask.isSuccessful() && this.getCurrentActivity() == null) {
          // With the app in the background there is no activity to show the flow on.
          callback.invoke(false);
        } else if (requestTask.isSuccessful()) {
          ReviewInfo reviewInfo = requestTask.getResult();
          // The current activity is read again here. It was non-null in the check above, but it is
          // fetched a second time.
          Task<Void> flow = reviewManager.launchReviewFlow(this.getCurrentActivity(), reviewInfo);
          flow.addOnCompleteListener(reviewFlowTask ->
                  callback.invoke(reviewFlowTask.isSuccessful())
          );
        } else {
          // If the task has no exception, an empty message is sent with the label.
          callback.invoke(
                  "App review request error",
                  requestTask.getException() != null ?
                          requestTask.getException().getMessage() : ""
          );
        }
      });
    } else {
      callback.invoke(
              "Google Play services availability error",
              "Google Play services are not available on your device"
      );
    }
  }
}
