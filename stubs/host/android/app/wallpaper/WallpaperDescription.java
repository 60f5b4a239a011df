package android.app.wallpaper;

/**
 * Host gap stand-in (test class path only) for an SDK 36 class, not app code. Robolectric
 * 4.18.1's ShadowWallpaperManager names it in method signatures; android-all for SDK 35 lacks
 * it, so WallpaperManager's class initialisation fails with NoClassDefFoundError unless some
 * class of this name is on the test class path (Gradle builds get it from a newer compile-SDK
 * android.jar).
 */
public final class WallpaperDescription {
    private WallpaperDescription() {}
}
