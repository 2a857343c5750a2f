package com.renvaren.dmdplayground.hub;

/**
 * Resolves which content source to use.
 */
public abstract class SourceResolver {

    /**
     * Priority is edited loaded content, then cache, then unedited loaded content, then download.
     * Example: if a cache is present and the content is eligible and stale, DOWNLOAD comes first
     * with CACHE as its secondary.
     */
    public static SourceResolution resolveSource(boolean loadedExists,
                                                 boolean loadedEditedForSelected,
                                                 boolean cacheExists,
                                                 boolean downloadEligible,
                                                 boolean cacheFreshEnough) {
        if (loadedExists && loadedEditedForSelected) {
            return new SourceResolution(SourceKind.LOADED_EDITED, null);
        }
        // When a cache exists, unedited loaded content is never chosen.
        if (cacheExists) {
            if (downloadEligible && !cacheFreshEnough) {
                return new SourceResolution(SourceKind.DOWNLOAD, SourceKind.CACHE);
            }
            return new SourceResolution(SourceKind.CACHE, null);
        }
        if (loadedExists) {
            return new SourceResolution(SourceKind.LOADED, null);
        }
        // Download with no fallback, used only when nothing local exists.
        return new SourceResolution(SourceKind.DOWNLOAD, null);
    }

    public enum SourceKind {
        LOADED_EDITED,
        CACHE,
        LOADED,
        DOWNLOAD
    }

    public static final class SourceResolution {
        public final SourceKind primary;
        public final SourceKind secondaryOrNull;

        public SourceResolution(SourceKind primary, SourceKind secondaryOrNull) {
            this.primary = primary;
            this.secondaryOrNull = secondaryOrNull;
        }
    }
}
