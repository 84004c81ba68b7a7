/*
 * Stand-in, on the test classpath only: an empty android.app.wallpaper.WallpaperDescription. android-all 15 lacks
 * this class, which Robolectric 4.18.1's WallpaperManager shadow names; without it WallpaperManager can't initialise.
 */
package android.app.wallpaper;

/**
 * No members, unlike the platform class.
 */
public class WallpaperDescription {
}
