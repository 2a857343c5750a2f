/*
 * Reports whether a group GPX upload, download or delete succeeded.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes;

public interface GroupGpxServerInterface {
    void success();
    void failed();
}
