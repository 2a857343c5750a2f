package com.melsatra.sdk.camera.core.model.option

/** One lens offset record (MEDIA_OFFSET_V6); no file reads a member of it. */
class InstadataOffsetItem
