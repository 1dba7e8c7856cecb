package sdk.app.init;

import android.app.Application;

import http.Http;

/**
 * Sets the SDK up for the application: its HTTP request library is set up with the application,
 * as DcsInnerIO's constructor does it.
 */
public class SdkInitializer {
    /**
     * One instance for the process, created when the class loads.
     */
    private static final SdkInitializer INSTANCE = new SdkInitializer();

    public static SdkInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * Passes the application on to the HTTP library and does nothing else.
     */
    public void init(Application application) {
        Http.instance().init(application);
    }
}
