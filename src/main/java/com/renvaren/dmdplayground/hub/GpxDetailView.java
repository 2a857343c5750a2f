package com.renvaren.dmdplayground.hub;

/** The photo exchange of the hub's detail views: a picked or taken photo and who asks for one. */
public final class GpxDetailView {
    private GpxDetailView() { }

    /** A photo's bytes, the file name it is uploaded under and its MIME type. */
    public static final class Photo {
        public final byte[] data;
        public final String fileName;
        public final String mimeType;

        public Photo(byte[] data, String fileName, String mimeType) {
            this.data = data;
            this.fileName = fileName;
            this.mimeType = mimeType;
        }
    }

    /** Receives the photo once picked, or the cancel. */
    public interface PhotoCallback {
        void onPhotoReceived(Photo photo);

        void onPhotoCancelled();
    }

    /** Opens a picker for the photo and hands it to the callback. */
    public interface PhotoSource {
        void pickPhoto(PhotoCallback callback);
    }
}
