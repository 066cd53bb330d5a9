package brivedor.heli_one.app.ground_combat;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
