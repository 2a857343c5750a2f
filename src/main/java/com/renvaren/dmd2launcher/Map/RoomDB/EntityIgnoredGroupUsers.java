/*
 * Holds one row of ignored_respawn_group_user: a string id supplied by the caller, used as the
 * primary key without generation, plus a flag saying whether that user is ignored.
 */
package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "ignored_respawn_group_user")
public class EntityIgnoredGroupUsers {

        @PrimaryKey(autoGenerate = false)
        @NonNull
        private String id;

        private boolean ignoreUser;

        public String getId() {
                return id;
        }

        public void setId(String id) {
                this.id = id;
        }

        public boolean getIgnoreUser() {
                return ignoreUser;
        }

        public void setIgnoreUser(boolean ignore) {
                this.ignoreUser = ignore;
        }
}
