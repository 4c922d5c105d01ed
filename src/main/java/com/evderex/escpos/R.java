package com.evderex.escpos;

public final class R {
    private R() {
    }
}
