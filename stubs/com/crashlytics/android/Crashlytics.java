/* Stand-in for Crashlytics: keeps the call and reports nothing anywhere. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
