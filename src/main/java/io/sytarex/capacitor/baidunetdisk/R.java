package io.sytarex.capacitor.baidunetdisk;

public final class R {
    private R() {
    }
}
