package com.valtetro.stubs;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the device's rule on implicit service intents: Android refuses them only for apps
 * that target Lollipop (21) or later, and the app (targetSdkVersion 19) and the WiMDM library bind
 * by action. Robolectric refuses them whatever the target; this shadow lets it act as the device
 * does. Named in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowLegacyServiceIntents extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
