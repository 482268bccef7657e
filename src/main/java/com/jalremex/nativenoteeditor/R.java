package com.jalremex.nativenoteeditor;

public final class R {
    private R() {}
}
