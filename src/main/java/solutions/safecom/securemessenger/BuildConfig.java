package solutions.safecom.securemessenger;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
