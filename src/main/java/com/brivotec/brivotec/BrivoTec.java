/*
 * Declares the app's Application subclass, which adds nothing to the platform default.
 */
package com.brivotec.brivotec;

import android.app.Application;

public class BrivoTec extends Application {

}
