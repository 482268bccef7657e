/*
 * Capacitor plugin that serves the provider's layout both on request and as "layoutChanged"
 * events. Observation starts on load and on resume and stops on pause and destroy. The observing
 * flag blocks a second start and drops publishes that arrive after a stop. lastLayout keeps the
 * JSON text of the last emitted layout, so a layout identical to it is not sent again.
 */
package io.sytarex.words.plugins.layout;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppLayout")
public class AppLayoutPlugin extends Plugin {

  private final LayoutProvider provider = new AndroidLayoutProvider();
  private boolean observing;
  private String lastLayout;

  @Override
  public void load() {
    getActivity().runOnUiThread(this::startObserving);
  }

  @PluginMethod
  public void getLayout(PluginCall call) {
    // Reads the layout on the UI thread, the same thread the load callback uses to start
    // observing.
    getActivity().runOnUiThread(() -> call.resolve(provider.getLayout()));
  }

  private void startObserving() {
    if (observing) {
      return;
    }
    observing = true;
    provider.start(this::publishLayout);
    // Emits the current layout at once instead of waiting for the provider's listener to fire.
    publishLayout(provider.getLayout());
  }

  private void publishLayout(JSObject layout) {
    if (!observing) {
      return;
    }

    // Layouts are compared by their JSON text, so two separate objects with equal content count as
    // no change.
    String snapshot = layout.toString();
    if (snapshot.equals(lastLayout)) {
      return;
    }
    lastLayout = snapshot;
    // Passing true asks Capacitor to hold the event until a listener is registered.
    notifyListeners("layoutChanged", layout, true);
  }

  private void stopObserving() {
    // lastLayout is kept, so after a resume an unchanged layout is not emitted again.
    observing = false;
    provider.stop();
  }

  @Override
  protected void handleOnResume() {
    startObserving();
  }

  @Override
  protected void handleOnPause() {
    stopObserving();
  }

  @Override
  protected void handleOnDestroy() {
    stopObserving();
  }
}
