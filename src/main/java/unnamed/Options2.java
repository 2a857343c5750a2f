/*
 * Holds the codec setting, which defaults to Codecs.Default.INSTANCE; the Builder collects a codec
 * and copies it into a new Options2 on build.
 */
package unnamed;

public final class Options2 {
    public Codecs.Codec codec = Codecs.Default.INSTANCE;

    public final Codecs.Codec getCodec() {
        return this.codec;
    }

    public final void setCodec(Codecs.Codec codec) {
        // getClass rejects a null codec with NullPointerException.
        codec.getClass();
        this.codec = codec;
    }


    public static final class Builder {
        public Codecs.Codec codec = Codecs.Default.INSTANCE;

        public final Builder setCodec(final Codecs.Codec jsonCodec) {
            jsonCodec.getClass();
            this.codec = jsonCodec;

            return this;
        }


        public final Options2 build() {
            Options2 options = new Options2();
            options.setCodec(this.codec);

            return options;
        }
    }
}
