/*
 * Checks that each AppResources constant holds the same id as the generated R class, across eight
 * resource types. It then resolves two of them through the application context. The encoding
 * presets array must have exactly one entry per CameraSettings.Encoding value, so adding an enum
 * value without a matching array entry fails here.
 */
package com.galdetix.helmcam;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void resourceBuildGivesTheIdsOfAppResources() {
        assertEquals(R.array.settingEncodingpresets, AppResources.ArrayRes.settingEncodingpresets);
        assertEquals(R.drawable.usb, AppResources.DrawableRes.usb);
        assertEquals(R.id.mgrTextStatus, AppResources.IdRes.mgrTextStatus);
        assertEquals(R.layout.activity_settings, AppResources.LayoutRes.activity_settings);
        assertEquals(R.raw.ww15mgh, AppResources.RawRes.ww15mgh);
        assertEquals(R.string.app_name, AppResources.StringRes.app_name);
        assertEquals(R.style.Theme_Helmcam, AppResources.StyleRes.Theme_Helmcam);
        assertEquals(R.xml.usbdevfilter, AppResources.XmlRes.usbdevfilter);

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("HelmCam", context.getString(AppResources.StringRes.app_name));
        // This compares lengths only, so the order of the array entries is not checked.
        assertEquals(CameraSettings.Encoding.values().length,
                context.getResources().getStringArray(AppResources.ArrayRes.settingEncodingpresets).length);
    }
}
