package io.sytarex.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
  @Test
  public void startsAndAnswersPluginsRegisteredInCodeAndFromTheAssetList() {
    BridgeHarness app = BridgeHarness.start();

    JSONObject layout = app.call("AppLayout", "getLayout", null);
    assertTrue(layout.toString(), layout.optBoolean("success"));
    assertEquals("none", layout.optJSONObject("data").optString("edge"));

    JSONObject baidu = app.call("BaiduNetdisk", "isAvailable", null);
    assertTrue(baidu.toString(), baidu.optBoolean("success"));
  }
}
