package com.evderex.cardreader;

public final class R {
    private R() {
    }
}
