package com.renvaren.dmd2launcher.Database.dao;

/**
 * Data access for the shown/hidden state of each track of a loaded GPX file. Its callers (the legacy map and GPX recorder) are out of the build, so
 * it holds none of their members yet.
 */
public interface DaoTrackStates {
}
