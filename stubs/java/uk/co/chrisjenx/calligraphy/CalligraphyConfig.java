/*
 * Stand-in for the Calligraphy font library (uk.co.chrisjenx.calligraphy), which no registry here
 * serves. Written from the app's calls: the application sets a default font asset and the view
 * attribute that names a font per view; CalligraphyContextWrapper applies them when views are
 * inflated.
 */
package uk.co.chrisjenx.calligraphy;

/**
 * The fonts to apply: the default font asset path and the attribute id that overrides it per
 * view. Set once at start-up with initDefault.
 */
public class CalligraphyConfig {
    private static CalligraphyConfig sInstance;

    private final String fontPath;
    private final int attrId;

    private CalligraphyConfig(Builder builder) {
        this.fontPath = builder.fontPath;
        this.attrId = builder.attrId;
    }

    public static void initDefault(CalligraphyConfig config) {
        sInstance = config;
    }

    /** The config set by initDefault, or one with no default font and no attribute. */
    public static CalligraphyConfig get() {
        if (sInstance == null) {
            sInstance = new Builder().build();
        }
        return sInstance;
    }

    /** The default font's asset path, or null for none. */
    public String getFontPath() {
        return fontPath;
    }

    /** The attribute that names a view's font asset, or 0 for none. */
    public int getAttrId() {
        return attrId;
    }

    public static class Builder {
        private String fontPath;
        private int attrId;

        public Builder setDefaultFontPath(String defaultFontAssetPath) {
            this.fontPath = defaultFontAssetPath;
            return this;
        }

        public Builder setFontAttrId(int fontAssetAttrId) {
            this.attrId = fontAssetAttrId;
            return this;
        }

        public CalligraphyConfig build() {
            return new CalligraphyConfig(this);
        }
    }
}
