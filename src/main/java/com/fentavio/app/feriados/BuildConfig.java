package com.fentavio.app.feriados;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
