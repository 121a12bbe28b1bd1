package ml.android.dictlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
