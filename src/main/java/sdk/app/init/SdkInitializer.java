package sdk.app.init;

import android.app.Application;

/**
 * Sets the SDK up for the application: its HTTP request library is set up with the application,
 * as DcsInnerIO's constructor does it.
 */
public class SdkInitializer {
    private static final SdkInitializer INSTANCE = new SdkInitializer();

    public static SdkInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        b.a.a.a_2.i().a(application);
    }
}
