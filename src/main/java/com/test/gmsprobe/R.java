package com.test.gmsprobe;

public final class R {
    private R() {}
}
