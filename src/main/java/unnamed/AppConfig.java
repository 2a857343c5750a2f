/*
 * Holds one tile source setting, built through the nested Builder. DEFAULT is built with no setter
 * called, so its source is null.
 */
package unnamed;

public final class AppConfig {

    public final TileSource source;
    public static final AppConfig DEFAULT = AppConfig.builder().build();

    public AppConfig(TileSource source) {
        this.source = source;
    }

    public TileSource getSource() {
        return this.source;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Stays null unless setSource is called before build.
         */
        public TileSource source = null;

        public Builder setSource(TileSource source) {
            this.source = source;
            return this;
        }

        public AppConfig build() {
            return new AppConfig(this.source);
        }
    }
}
