package io.sytarex.capacitor.nativeaudio;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_lyrics = 2131165356;
    private drawable() {}
  }
}
