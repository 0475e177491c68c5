package com.elvefen.corejni;

public final class R {
    private R() {
    }
}
