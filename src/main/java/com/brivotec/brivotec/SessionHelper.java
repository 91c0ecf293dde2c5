package com.brivotec.brivotec;

import android.app.Activity;

/**
 * Ends and saves the user's session (the loaded cartridge and the settings) for a screen.
 */
public class SessionHelper {

    /**
     * Looked up once, when the helper is created.
     */
    private final AppSettings settings;

    public SessionHelper(Activity activity) {
        settings = AppSettings.getInstance(activity);
    }

    /** Ends the session; cartridgeLoaded tells whether the cartridge stays in the laser. */
    public void endSession(boolean cartridgeLoaded) {
        // The flag is set before save, so the stored state includes it.
        settings.setCartridgeLoaded(cartridgeLoaded);
        settings.save();
    }

    /**
     * Saves the settings as they stand and leaves the cartridge flag unchanged.
     */
    public void saveSession() {
        settings.save();
    }
}
