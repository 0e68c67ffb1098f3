package co.evrazo.nightvisioncamera;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
