/**
 * Static tables of MIDI resource paths, one theme and four effects; each getter indexes its array
 * directly, so an out-of-range index throws.
 */
final class SoundTracks {

    /* PUBLIC CONSTANTS */

    public static final String[] themeFiles = { "/theme.mid" };
    public static final String[] effectFiles = { "/bang.mid", "/mg1.mid", "/pistol.mid", "/ug.mid" };

    /* PUBLIC METHODS */

    public SoundTracks() {}

    public static String getEffectFile(int n) { return effectFiles[n]; }

    public static int getThemeCount() { return themeFiles.length; }

    public static String getThemeFile(int n) { return themeFiles[n]; }

}
