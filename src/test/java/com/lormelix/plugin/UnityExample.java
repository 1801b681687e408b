/*
 * The start: Robolectric launches AppActivity as Android does, then this does the Unity scripts' part.
 * mvn -B test -Dtest=UnityExample -Dlanguage=de -Dtoken=abc
 */
package com.lormelix.plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Braze braze = new Braze(Robolectric.buildActivity(AppActivity.class).setup().get());
        braze.subscribeEvents();
        braze.setLanguage(System.getProperty("language"));
        braze.setPushToken(System.getProperty("token"));
    }
}
