package io.sytarex.words;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Start example: launches MainActivity under Robolectric, prints the plugins the bridge loaded,
 * then acts as the page. Each line of the file named by -Dmessages is one bridge message, posted as
 * native-bridge.js posts it; every reply and event that Capacitor sends back to the WebView is printed.
 * Each WAV file is registered with Robolectric's media extractor and an audio/raw decoder when the app
 * opens it (BridgeHarness.WavExtractor). Run: mvn test -Dtest=StartExample -Dmessages=examples/messages.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void run() throws Exception {
    BridgeHarness app = BridgeHarness.start();
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("Plugins loaded: " + new TreeSet<>(((Map<?, ?>) plugins.get(app.activity.getBridge())).keySet()));

    String file = System.getProperty("messages");
    if (file == null) return;
    int printed = app.scripts().size();
    for (String line : Files.readAllLines(Paths.get(file))) {
      if (line.trim().isEmpty()) continue;
      JSONObject message = new JSONObject(line);
      System.out.println("> " + line);
      app.postMessage(line);
      String callbackId = message.getString("callbackId");
      // Capacitor answers addListener only with its events, which are printed as they come.
      if (message.optString("methodName").equals("addListener")) continue;
      if (!app.waitFor(() -> !app.replies(callbackId).isEmpty(), 20000)) System.out.println("(no reply)");
      printed = print(app.scripts(), printed);
    }
    app.idle(500);
    print(app.scripts(), printed);
  }

  private static int print(List<String> scripts, int from) {
    for (String script : scripts.subList(from, scripts.size())) System.out.println("< " + script);
    return scripts.size();
  }
}
