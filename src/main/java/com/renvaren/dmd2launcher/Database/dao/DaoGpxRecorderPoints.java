package com.renvaren.dmd2launcher.Database.dao;

/**
 * Data access for the points the legacy GPX recorder stores. Its callers (the legacy map and GPX recorder) are out of the build, so
 * it holds none of their members yet.
 */
public interface DaoGpxRecorderPoints {
}
