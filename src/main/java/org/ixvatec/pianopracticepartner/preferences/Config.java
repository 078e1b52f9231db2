package org.ixvatec.pianopracticepartner.preferences;

import android.content.Context;

import java.io.File;

import org.ixvatec.pianopracticepartner.PracticePartnerApplication;
import org.ixvatec.pianopracticepartner.R;

/**
 * Settings of the app: the licence key of its store listing, the download server and where the
 * pieces' part files are kept.
 */
public class Config {

    private static Config sCurrent;

    public static Config getCurrent() {
        if (sCurrent == null) {
            sCurrent = new Config();
        }
        return sCurrent;
    }

    /**
     * The Base64 public key of the app's store listing, which signs its purchases. It is not part
     * of this source, so no purchase signature verifies.
     */
    public static String getLicenseKey() {
        return "";
    }

    /**
     * The download server, from the "ApiUrl" preference or else the api_url resource.
     */
    public String getApiUrl() {
        Context context = PracticePartnerApplication.sContext;
        return context.getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE)
                .getString("ApiUrl", context.getString(R.string.api_url));
    }

    public String getPiecesDir() {
        return new File(PracticePartnerApplication.sContext.getExternalFilesDir(null), "pieces").getAbsolutePath();
    }
}
