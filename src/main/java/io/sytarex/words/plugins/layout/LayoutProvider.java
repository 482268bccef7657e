/*
 * Source of layout snapshots; start and stop bracket delivery of changes to a listener.
 */
package io.sytarex.words.plugins.layout;

import com.getcapacitor.JSObject;

interface LayoutProvider {
  JSObject getLayout();

  void start(Listener listener);

  void stop();

  interface Listener {
    void onLayoutChanged(JSObject layout);
  }
}
