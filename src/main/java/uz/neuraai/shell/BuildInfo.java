package uz.neuraai.shell;

final class BuildInfo {
    /**
     * Holds constants only; the private constructor keeps it from being instantiated.
     */
    private BuildInfo() {}

    /** Path prefixes of the site's language-free files (scripts, styles, images). */
    static final String[] STATIC = {"/static/"};
}
