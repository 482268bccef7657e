package io.sytarex.capacitor.localmedia;

public final class R { private R() {} }
