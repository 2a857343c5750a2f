package com.renvaren.dmdplayground.intake;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.intake.convert.ConvertResult;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.io.File;
import java.util.List;

/**
 * Everything {@link IntakeManager} needs back from its host: screen state goes one way,
 * results come the other.
 */
public interface IntakeListener {
    /**
     * Also called from the worker thread for the content resolver, staging and strings.
     */
    @NonNull Context getContext();

    /** Whether the host can accept results right now. */
    boolean isReady();

    /** Current map location [lat, lng], or null if unknown — used to bias lookups. */
    @Nullable double[] currentLocation();

    /**
     * Staged in the import dir and not deleted afterwards; originalUri is the shared URI.
     */
    void onGpxFile(@NonNull File staged, @Nullable Uri originalUri);

    /**
     * Staged in the import dir and not deleted afterwards.
     */
    void onPdfImport(@NonNull File staged);

    /** Called for a GeoPDF. */
    void onMapPdf(@NonNull File staged, @Nullable String name);

    /**
     * For converted files and directions links.
     */
    void onRoute(@NonNull GpxFile track);

    /**
     * From text, photo EXIF or a vCard.
     */
    void onLocationResolved(@NonNull MapLinkResolver.ResolvedLocation loc);

    /** Resolution failed; {@code resolveAttempted} is true when a full resolve was tried. */
    void onUnresolved(boolean resolveAttempted);

    void onConversionEmpty(@NonNull FileKind kind,
                           @NonNull ConvertResult.FailureReason reason,
                           @Nullable String name);

    /** The payload could not be read; {@code name} is best-effort, may be null. */
    void onUnreadable(@Nullable String name);

    void onUnknownKind(@NonNull FileKind kind, @Nullable String name);

    /**
     * GPX URIs that were not OpenRally, collected once per batch.
     */
    void onUnhandledUris(@NonNull List<Uri> uris);

    /**
     * The message is already a resource string.
     */
    void onError(@NonNull String message);
}
