// Stand-in for the Calligraphy font library, which no registry serves: a working replacement
// written from this project's calls. TextViews inflated through a wrapped context get the font
// their fontPath attribute names, else the default font, from the assets.
package uk.co.chrisjenx.calligraphy;

public class CalligraphyConfig {

    private static CalligraphyConfig instance = new CalligraphyConfig(new Builder());

    final String fontPath;
    final int attrId;

    private CalligraphyConfig(Builder builder) {
        fontPath = builder.fontPath;
        attrId = builder.attrId;
    }

    public static void initDefault(CalligraphyConfig config) {
        instance = config;
    }

    static CalligraphyConfig get() {
        return instance;
    }

    public static class Builder {

        private String fontPath;
        /**
         * Defaults to 0, which applyFont treats as having no font attribute; the library's Builder
         * defaults to its own R.attr.fontPath.
         */
        private int attrId;

        public Builder setDefaultFontPath(String defaultFontAssetPath) {
            fontPath = defaultFontAssetPath;
            return this;
        }

        public Builder setFontAttrId(int fontAssetAttrId) {
            attrId = fontAssetAttrId;
            return this;
        }

        public CalligraphyConfig build() {
            return new CalligraphyConfig(this);
        }
    }
}
