/*
 * Smoke tests that MainActivity starts under Robolectric and answers Capacitor plugin calls
 * through BridgeHarness, and that the committed R classes agree with the resource ids Robolectric
 * assigns.
 */
package io.sytarex.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
  @Test
  public void startsAndAnswersPluginsRegisteredInCodeAndFromTheAssetList() {
    BridgeHarness app = BridgeHarness.start();

    JSONObject layout = app.call("AppLayout", "getLayout", null);
    assertTrue(layout.toString(), layout.optBoolean("success"));
    // Under Robolectric, AppLayout reports no edge inset, so its data carries edge "none".
    assertEquals("none", layout.optJSONObject("data").optString("edge"));

    JSONObject baidu = app.call("BaiduNetdisk", "isAvailable", null);
    assertTrue(baidu.toString(), baidu.optBoolean("success"));
  }

  @Test
  public void eachResourceInResHasTheIdThatTheCommittedRClassesGive() throws Exception {
    Resources resources = RuntimeEnvironment.getApplication().getResources();
    int checked = 0;
    for (Class<?> r : new Class<?>[] {R.class, io.sytarex.capacitor.nativeaudio.R.class}) {
      for (Class<?> type : r.getDeclaredClasses()) {
        for (Field field : type.getDeclaredFields()) {
          // Style names use dots while R fields use underscores, so a field A_B is looked up as
          // style A.B.
          String name = type.getSimpleName().equals("style") ? field.getName().replace('_', '.') : field.getName();
          int found = resources.getIdentifier(name, type.getSimpleName(), "io.sytarex.words");
          // Fields with no matching resource in the app package give 0 and are skipped rather than
          // failed.
          if (found == 0) continue;
          assertEquals(type.getSimpleName() + "/" + name, field.getInt(null), found);
          checked++;
        }
      }
    }
    // Pins how many ids were compared, so adding or dropping a matched resource changes this
    // count.
    assertEquals(11, checked);
  }
}
