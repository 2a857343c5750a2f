package com.melsatra.fmg.response.model

/** The AI tracker's settings as an answer carries them; no file in the tree reads any of its fields. */
class FmgAiTrackerSettingsParams
