package it.nordavik.videoplayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
