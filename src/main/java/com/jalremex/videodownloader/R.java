package com.jalremex.videodownloader;

public final class R {
    private R() {}
}
