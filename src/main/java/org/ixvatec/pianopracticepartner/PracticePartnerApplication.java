package org.ixvatec.pianopracticepartner;

import android.app.Application;
import android.content.Context;

import org.ixvatec.pianopracticepartner.purchasing.PurchaseManager;

/**
 * Keeps the application context for the repositories and starts in-app purchasing.
 */
public class PracticePartnerApplication extends Application {

    /**
     * Set in onCreate, so it stays null until the application object has been created.
     */
    public static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        // The context is stored first, so anything that reads sContext during purchasing setup
        // finds it set.
        PurchaseManager.init(this);
    }
}
