/*
 * Starts MainActivity under Robolectric and checks that the app's plugin setup took effect, by
 * reaching Cordova's plugin manager through the web view that sits in the content frame.
 */
package com.callarex.mobileuploader.Phooto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.callarex.plugins.photogallery;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersThePluginFromConfigXml() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The config resource must resolve by the name "config" of type xml, since Cordova looks
        // config.xml up by that name.
        assertEquals(R.xml.config, activity.getResources().getIdentifier("config", "xml", activity.getPackageName()));

        ViewGroup content = activity.findViewById(android.R.id.content);
        SystemWebView webView = (SystemWebView) content.getChildAt(0);
        // Passes only when config.xml maps the name PhotoGallery to the photogallery class and the
        // manager can load it.
        assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin("PhotoGallery") instanceof photogallery);
    }
}
