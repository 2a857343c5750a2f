/*
 * Maps the `locations` table to EntityLocations objects and back, through SQL statements written
 * out in full for each DAO method. A single insert adapter, built in the constructor, writes all
 * 43 columns. Ten queries read whole rows back through the same column-by-column mapping. The
 * remaining methods are single UPDATE or DELETE statements keyed by the local id or by a flag.
 * Every database call goes through DBUtil.performBlocking: reads run read-only outside a
 * transaction, and writes run inside one, so each call blocks its thread until SQLite is done. The
 * sync columns written by markDirty, markSynced and setConflict are the ones that
 * getDirtyLocations, getLocalOnlyLocations, getDeletedSyncedLocations and purgeDeletedSynced
 * filter on.
 */
package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps no state between calls beyond the two final fields set in the constructor. Each method
 * prepares its own statement, binds it, steps it and closes it inside one performBlocking block,
 * so no statement or cursor outlives the call that made it. Callers must therefore not expect
 * results to refresh on their own: every list or entity returned is a snapshot built when the call
 * ran.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DaoEntityLocations_Impl implements DaoEntityLocations {
  // Database handle passed to every performBlocking call; it supplies the connection each lambda
  // receives. Nothing in this class opens or closes it, so its lifetime belongs to whoever built
  // the DAO.
  private final RoomDatabase __db;

  // Built once and reused by insert, so the column list and the bind order live in one place.
  // Adding or moving a column means editing both the INSERT text and the matching bind index, and
  // keeping the read mappings in the query methods in step.
  private final EntityInsertAdapter<EntityLocations> __insertAdapterOfEntityLocations;

  // Only stores the handle and builds the adapter; no SQL runs here, so constructing the DAO
  // neither touches nor checks the table.
  public DaoEntityLocations_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The adapter supplies two pieces, the statement text and a bind routine that fills it from
    // one entity. insertAndReturnId prepares the text, calls bind, steps the statement and reports
    // the new rowid.
    this.__insertAdapterOfEntityLocations = new EntityInsertAdapter<EntityLocations>() {
      @Override
      protected String createQuery() {
        // OR REPLACE makes a clash on the primary key, or on any other unique constraint the table
        // has, delete the old row and write this one in its place, so insert also serves as a full
        // overwrite. nullif(?, 0) turns an id of 0 into NULL, which makes SQLite pick a fresh
        // rowid. An entity with id 0 is therefore added as a new row, while one with id 7 replaces
        // row 7 if that row exists. The 43 placeholders pair one for one with the 43 listed
        // columns.
        return "INSERT OR REPLACE INTO `locations` (`id`,`title`,`description`,`symbol`,`public`,`approved`,`continent`,`country`,`category`,`main_category`,`tags`,`ground`,`crowded`,`best_time`,`vehicle`,`address`,`website`,`phone`,`warnings`,`image1_url`,`image2_url`,`youtube`,`grid1`,`grid2`,`grid3`,`grid4`,`server_id`,`local_updated_at`,`remote_updated_at`,`last_synced_at`,`is_deleted`,`deleted_at`,`is_dirty`,`pending_action`,`has_conflict`,`latitude`,`longitude`,`altitude`,`ShowOnMap`,`ShowLineOnMap`,`is_favorite`,`favorite_id`,`favorite_original_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final EntityLocations entity) {
        // Index 1 feeds the nullif above. It is bound as a plain long, so 0 is the only value that
        // asks for a new id; a negative id is stored as given.
        statement.bindLong(1, entity.id);
        // Every nullable text field takes this shape. A Java null is bound as SQL NULL, not as the
        // text "null", so the isNull checks in the read methods return it as null again.
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTitle());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDescription());
        }
        if (entity.getSymbol() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getSymbol());
        }
        // Booleans are stored as integers, 1 for true and 0 for false. The filters below compare
        // against exactly these values, for example is_dirty = 1 and is_favorite = 1.
        final int _tmp = entity.getPublic() ? 1 : 0;
        statement.bindLong(5, _tmp);
        // Same 1/0 encoding for approved; nothing in this class filters on it, so it only makes
        // the round trip through insert and the reads.
        final int _tmp_1 = entity.getApproved() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        if (entity.getContinent() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getContinent());
        }
        if (entity.getCountry() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getCountry());
        }
        if (entity.getCategory() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getCategory());
        }
        if (entity.getMain_category() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getMain_category());
        }
        if (entity.getTags() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getTags());
        }
        if (entity.getGround() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getGround());
        }
        if (entity.getCrowded() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getCrowded());
        }
        if (entity.getBest_time() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getBest_time());
        }
        if (entity.getVehicle() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getVehicle());
        }
        if (entity.getAddress() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getAddress());
        }
        if (entity.getWebsite() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getWebsite());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getPhone());
        }
        if (entity.getWarnings() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getWarnings());
        }
        if (entity.getImage1_url() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getImage1_url());
        }
        if (entity.getImage2_url() == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.getImage2_url());
        }
        if (entity.getYoutube() == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, entity.getYoutube());
        }
        if (entity.getGrid1() == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, entity.getGrid1());
        }
        if (entity.getGrid2() == null) {
          statement.bindNull(24);
        } else {
          statement.bindText(24, entity.getGrid2());
        }
        if (entity.getGrid3() == null) {
          statement.bindNull(25);
        } else {
          statement.bindText(25, entity.getGrid3());
        }
        if (entity.getGrid4() == null) {
          statement.bindNull(26);
        } else {
          statement.bindText(26, entity.getGrid4());
        }
        // server_id is text, not a number. getLocalOnlyLocations treats NULL, blank, the word null
        // in any case and the text 0 all as "no server id", so any of those values written here
        // keeps the row in that list.
        if (entity.getServer_id() == null) {
          statement.bindNull(27);
        } else {
          statement.bindText(27, entity.getServer_id());
        }
        // The three timestamps are bound as raw longs with no unit conversion. markDirty writes
        // local_updated_at and markSynced writes remote_updated_at and last_synced_at, so all of
        // them must use the same unit as the entity for comparisons between them to mean anything.
        statement.bindLong(28, entity.getLocal_updated_at());
        statement.bindLong(29, entity.getRemote_updated_at());
        statement.bindLong(30, entity.getLast_synced_at());
        // is_deleted marks a row as removed while keeping it in the table, with deleted_at beside
        // it. Such a row still shows up in getAllLocations and getById until purgeDeletedSynced,
        // deleteById or deleteAll removes it.
        final int _tmp_2 = entity.getIs_deleted() ? 1 : 0;
        statement.bindLong(31, _tmp_2);
        statement.bindLong(32, entity.getDeleted_at());
        // is_dirty is written here as the entity holds it, so inserting an entity with the flag
        // set makes the row show up in getDirtyLocations straight away, without a markDirty call.
        final int _tmp_3 = entity.getIs_dirty() ? 1 : 0;
        statement.bindLong(33, _tmp_3);
        // pending_action is free text with no check on its value here. markSynced overwrites it
        // with 'NONE', and markDirty replaces it with whatever action the caller passes.
        if (entity.getPending_action() == null) {
          statement.bindNull(34);
        } else {
          statement.bindText(34, entity.getPending_action());
        }
        // has_conflict is stored as 1/0 like the other flags; setConflict and markSynced are the
        // other two places in this class that write it.
        final int _tmp_4 = entity.getHas_conflict() ? 1 : 0;
        statement.bindLong(35, _tmp_4);
        // Latitude, longitude and altitude are bound as doubles without rounding, and no range is
        // checked in this method. Whatever the entity carries, for example 91.0, is stored
        // unchanged.
        statement.bindDouble(36, entity.getLatitude());
        statement.bindDouble(37, entity.getLongitude());
        statement.bindDouble(38, entity.getAltitude());
        // ShowOnMap and ShowLineOnMap are two independent flags. getAllLocationsWithLinesOn
        // filters only on the second, so a row can have its line listed while ShowOnMap is 0.
        final int _tmp_5 = entity.getShowOnMap() ? 1 : 0;
        statement.bindLong(39, _tmp_5);
        final int _tmp_6 = entity.getShowLineOnMap() ? 1 : 0;
        statement.bindLong(40, _tmp_6);
        // is_favorite drives getAllFavoriteLocations and deleteAllFavorites. The two id columns
        // that follow are written separately and are not tied to this flag in this method.
        final int _tmp_7 = entity.getIs_favorite() ? 1 : 0;
        statement.bindLong(41, _tmp_7);
        if (entity.getFavorite_id() == null) {
          statement.bindNull(42);
        } else {
          statement.bindText(42, entity.getFavorite_id());
        }
        // Index 43 is the last placeholder. If a column is added to the INSERT text without a bind
        // here, that placeholder stays unbound.
        if (entity.getFavorite_original_id() == null) {
          statement.bindNull(43);
        } else {
          statement.bindText(43, entity.getFavorite_original_id());
        }
      }
    };
  }

  // Returns the rowid of the written row. For a new row that is the id SQLite chose after nullif
  // turned 0 into NULL; for a replaced row it is the id that was passed in.
  @Override
  public long insert(final EntityLocations location) {
    // The arguments false, true request a writable connection inside a transaction. If the insert
    // throws, the transaction is not committed and the exception reaches the caller.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfEntityLocations.insertAndReturnId(_connection, location);
    });
  }

  // Looks up one location by its server-side id and returns it as a fully populated entity, or
  // null when no row matches.
  @Override
  public EntityLocations getByServerId(final String serverId) {
    // LIMIT 1 stops after the first match. With no ORDER BY, SQL does not define which row is
    // returned when several share a server_id. Comparing with = never matches NULL, so a null
    // serverId finds nothing and the method returns null.
    final String _sql = "SELECT * FROM locations WHERE server_id = ? LIMIT 1";
    // The arguments true, false request a read-only connection with no transaction. The lambda's
    // return value becomes the method's result.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The statement is prepared inside the lambda so it belongs to the connection
      // performBlocking lends out, and it is closed in the finally below before that connection is
      // handed back.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The null case is bound as SQL NULL, which as noted matches no row; a non-null value is
        // matched exactly, including case and surrounding spaces.
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverId);
        }
        // Column positions are looked up by name once, before stepping, because SELECT * returns
        // columns in table order, not the order of the INSERT list. getColumnIndexOrThrow throws
        // when a name is absent from the result, so a table that lacks any one of these 43 columns
        // makes the whole query fail instead of returning a half-filled entity.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfSymbol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symbol");
        final int _columnIndexOfPublic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "public");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final int _columnIndexOfContinent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _columnIndexOfCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfMainCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "main_category");
        final int _columnIndexOfTags = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tags");
        final int _columnIndexOfGround = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ground");
        final int _columnIndexOfCrowded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "crowded");
        final int _columnIndexOfBestTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "best_time");
        final int _columnIndexOfVehicle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicle");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfWebsite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "website");
        final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
        final int _columnIndexOfWarnings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "warnings");
        final int _columnIndexOfImage1Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image1_url");
        final int _columnIndexOfImage2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image2_url");
        final int _columnIndexOfYoutube = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "youtube");
        final int _columnIndexOfGrid1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid1");
        final int _columnIndexOfGrid2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid2");
        final int _columnIndexOfGrid3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid3");
        final int _columnIndexOfGrid4 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid4");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
        final int _columnIndexOfIsDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_dirty");
        final int _columnIndexOfPendingAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pending_action");
        final int _columnIndexOfHasConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "has_conflict");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfAltitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "altitude");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowOnMap");
        final int _columnIndexOfShowLineOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowLineOnMap");
        final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_favorite");
        final int _columnIndexOfFavoriteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_id");
        final int _columnIndexOfFavoriteOriginalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_original_id");
        // Declared final and assigned on each branch, so the compiler checks that exactly one of
        // the entity or null is returned.
        final EntityLocations _result;
        // A single step is enough because LIMIT 1 allows at most one row. step returns false when
        // the result is empty.
        if (_stmt.step()) {
          _result = new EntityLocations();
          // id is written straight to the field rather than through a setter, matching how bind
          // reads entity.id directly.
          _result.id = _stmt.getLong(_columnIndexOfId);
          // Checking isNull before getText keeps a SQL NULL as Java null. The same check guards
          // every nullable text column below.
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _result.setTitle(null);
          } else {
            _result.setTitle(_stmt.getText(_columnIndexOfTitle));
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _result.setDescription(null);
          } else {
            _result.setDescription(_stmt.getText(_columnIndexOfDescription));
          }
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _result.setSymbol(null);
          } else {
            _result.setSymbol(_stmt.getText(_columnIndexOfSymbol));
          }
          final boolean _tmpPublic;
          // An integer flag becomes true when it is nonzero. For example 1 gives true and 0 gives
          // false, and since SQLite reads a NULL integer column as 0, a NULL flag comes back
          // false.
          _tmpPublic = (int) (_stmt.getLong(_columnIndexOfPublic)) != 0;
          _result.setPublic(_tmpPublic);
          final boolean _tmpApproved;
          _tmpApproved = (int) (_stmt.getLong(_columnIndexOfApproved)) != 0;
          _result.setApproved(_tmpApproved);
          if (_stmt.isNull(_columnIndexOfContinent)) {
            _result.setContinent(null);
          } else {
            _result.setContinent(_stmt.getText(_columnIndexOfContinent));
          }
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _result.setCountry(null);
          } else {
            _result.setCountry(_stmt.getText(_columnIndexOfCountry));
          }
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _result.setCategory(null);
          } else {
            _result.setCategory(_stmt.getText(_columnIndexOfCategory));
          }
          if (_stmt.isNull(_columnIndexOfMainCategory)) {
            _result.setMain_category(null);
          } else {
            _result.setMain_category(_stmt.getText(_columnIndexOfMainCategory));
          }
          if (_stmt.isNull(_columnIndexOfTags)) {
            _result.setTags(null);
          } else {
            _result.setTags(_stmt.getText(_columnIndexOfTags));
          }
          if (_stmt.isNull(_columnIndexOfGround)) {
            _result.setGround(null);
          } else {
            _result.setGround(_stmt.getText(_columnIndexOfGround));
          }
          if (_stmt.isNull(_columnIndexOfCrowded)) {
            _result.setCrowded(null);
          } else {
            _result.setCrowded(_stmt.getText(_columnIndexOfCrowded));
          }
          if (_stmt.isNull(_columnIndexOfBestTime)) {
            _result.setBest_time(null);
          } else {
            _result.setBest_time(_stmt.getText(_columnIndexOfBestTime));
          }
          if (_stmt.isNull(_columnIndexOfVehicle)) {
            _result.setVehicle(null);
          } else {
            _result.setVehicle(_stmt.getText(_columnIndexOfVehicle));
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _result.setAddress(null);
          } else {
            _result.setAddress(_stmt.getText(_columnIndexOfAddress));
          }
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _result.setWebsite(null);
          } else {
            _result.setWebsite(_stmt.getText(_columnIndexOfWebsite));
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _result.setPhone(null);
          } else {
            _result.setPhone(_stmt.getText(_columnIndexOfPhone));
          }
          if (_stmt.isNull(_columnIndexOfWarnings)) {
            _result.setWarnings(null);
          } else {
            _result.setWarnings(_stmt.getText(_columnIndexOfWarnings));
          }
          if (_stmt.isNull(_columnIndexOfImage1Url)) {
            _result.setImage1_url(null);
          } else {
            _result.setImage1_url(_stmt.getText(_columnIndexOfImage1Url));
          }
          if (_stmt.isNull(_columnIndexOfImage2Url)) {
            _result.setImage2_url(null);
          } else {
            _result.setImage2_url(_stmt.getText(_columnIndexOfImage2Url));
          }
          if (_stmt.isNull(_columnIndexOfYoutube)) {
            _result.setYoutube(null);
          } else {
            _result.setYoutube(_stmt.getText(_columnIndexOfYoutube));
          }
          if (_stmt.isNull(_columnIndexOfGrid1)) {
            _result.setGrid1(null);
          } else {
            _result.setGrid1(_stmt.getText(_columnIndexOfGrid1));
          }
          if (_stmt.isNull(_columnIndexOfGrid2)) {
            _result.setGrid2(null);
          } else {
            _result.setGrid2(_stmt.getText(_columnIndexOfGrid2));
          }
          if (_stmt.isNull(_columnIndexOfGrid3)) {
            _result.setGrid3(null);
          } else {
            _result.setGrid3(_stmt.getText(_columnIndexOfGrid3));
          }
          if (_stmt.isNull(_columnIndexOfGrid4)) {
            _result.setGrid4(null);
          } else {
            _result.setGrid4(_stmt.getText(_columnIndexOfGrid4));
          }
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _result.setServer_id(null);
          } else {
            _result.setServer_id(_stmt.getText(_columnIndexOfServerId));
          }
          // Timestamps are read with getLong and no NULL check. SQLite returns 0 for a NULL
          // integer column, so a missing timestamp arrives as 0 rather than null.
          _result.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _result.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _result.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          _tmpIs_deleted = (int) (_stmt.getLong(_columnIndexOfIsDeleted)) != 0;
          _result.setIs_deleted(_tmpIs_deleted);
          _result.setDeleted_at(_stmt.getLong(_columnIndexOfDeletedAt));
          final boolean _tmpIs_dirty;
          _tmpIs_dirty = (int) (_stmt.getLong(_columnIndexOfIsDirty)) != 0;
          _result.setIs_dirty(_tmpIs_dirty);
          if (_stmt.isNull(_columnIndexOfPendingAction)) {
            _result.setPending_action(null);
          } else {
            _result.setPending_action(_stmt.getText(_columnIndexOfPendingAction));
          }
          final boolean _tmpHas_conflict;
          _tmpHas_conflict = (int) (_stmt.getLong(_columnIndexOfHasConflict)) != 0;
          _result.setHas_conflict(_tmpHas_conflict);
          // Coordinates are read with getDouble and no NULL check, so a NULL latitude comes back
          // as 0.0. On the entity that value cannot be told apart from a real 0.0.
          _result.setLatitude(_stmt.getDouble(_columnIndexOfLatitude));
          _result.setLongitude(_stmt.getDouble(_columnIndexOfLongitude));
          _result.setAltitude(_stmt.getDouble(_columnIndexOfAltitude));
          final boolean _tmpShowOnMap;
          _tmpShowOnMap = (int) (_stmt.getLong(_columnIndexOfShowOnMap)) != 0;
          _result.setShowOnMap(_tmpShowOnMap);
          final boolean _tmpShowLineOnMap;
          _tmpShowLineOnMap = (int) (_stmt.getLong(_columnIndexOfShowLineOnMap)) != 0;
          _result.setShowLineOnMap(_tmpShowLineOnMap);
          final boolean _tmpIs_favorite;
          _tmpIs_favorite = (int) (_stmt.getLong(_columnIndexOfIsFavorite)) != 0;
          _result.setIs_favorite(_tmpIs_favorite);
          if (_stmt.isNull(_columnIndexOfFavoriteId)) {
            _result.setFavorite_id(null);
          } else {
            _result.setFavorite_id(_stmt.getText(_columnIndexOfFavoriteId));
          }
          if (_stmt.isNull(_columnIndexOfFavoriteOriginalId)) {
            _result.setFavorite_original_id(null);
          } else {
            _result.setFavorite_original_id(_stmt.getText(_columnIndexOfFavoriteOriginalId));
          }
        } else {
          // No matching row yields null rather than an empty entity, so every caller of this
          // method has to handle null.
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws
        // partway through the mapping.
        _stmt.close();
      }
    });
  }

  // Fetches one location by its local id, or returns null. This is the counterpart of insert: an
  // entity inserted with id 0 can be read back here using the id insert returned.
  @Override
  public EntityLocations getById(final long id) {
    // id is the key that insert's nullif and OR REPLACE work against, so in practice one row at
    // most matches and no LIMIT is used; the code still steps only once.
    final String _sql = "SELECT * FROM locations WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The id is bound as a long with no special case. An id of 0 is looked up as is, and since
        // insert never stores 0 as an id, it finds no row.
        _stmt.bindLong(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfSymbol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symbol");
        final int _columnIndexOfPublic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "public");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final int _columnIndexOfContinent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _columnIndexOfCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfMainCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "main_category");
        final int _columnIndexOfTags = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tags");
        final int _columnIndexOfGround = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ground");
        final int _columnIndexOfCrowded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "crowded");
        final int _columnIndexOfBestTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "best_time");
        final int _columnIndexOfVehicle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicle");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfWebsite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "website");
        final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
        final int _columnIndexOfWarnings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "warnings");
        final int _columnIndexOfImage1Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image1_url");
        final int _columnIndexOfImage2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image2_url");
        final int _columnIndexOfYoutube = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "youtube");
        final int _columnIndexOfGrid1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid1");
        final int _columnIndexOfGrid2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid2");
        final int _columnIndexOfGrid3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid3");
        final int _columnIndexOfGrid4 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid4");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
        final int _columnIndexOfIsDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_dirty");
        final int _columnIndexOfPendingAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pending_action");
        final int _columnIndexOfHasConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "has_conflict");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfAltitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "altitude");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowOnMap");
        final int _columnIndexOfShowLineOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowLineOnMap");
        final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_favorite");
        final int _columnIndexOfFavoriteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_id");
        final int _columnIndexOfFavoriteOriginalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_original_id");
        final EntityLocations _result;
        // Steps once: any second row would be ignored, but with id as the key none is expected.
        if (_stmt.step()) {
          _result = new EntityLocations();
          // The local id read here is what deleteById, markDirty and every update method expect as
          // their first argument.
          _result.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _result.setTitle(null);
          } else {
            _result.setTitle(_stmt.getText(_columnIndexOfTitle));
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _result.setDescription(null);
          } else {
            _result.setDescription(_stmt.getText(_columnIndexOfDescription));
          }
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _result.setSymbol(null);
          } else {
            _result.setSymbol(_stmt.getText(_columnIndexOfSymbol));
          }
          final boolean _tmpPublic;
          _tmpPublic = (int) (_stmt.getLong(_columnIndexOfPublic)) != 0;
          _result.setPublic(_tmpPublic);
          final boolean _tmpApproved;
          _tmpApproved = (int) (_stmt.getLong(_columnIndexOfApproved)) != 0;
          _result.setApproved(_tmpApproved);
          if (_stmt.isNull(_columnIndexOfContinent)) {
            _result.setContinent(null);
          } else {
            _result.setContinent(_stmt.getText(_columnIndexOfContinent));
          }
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _result.setCountry(null);
          } else {
            _result.setCountry(_stmt.getText(_columnIndexOfCountry));
          }
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _result.setCategory(null);
          } else {
            _result.setCategory(_stmt.getText(_columnIndexOfCategory));
          }
          if (_stmt.isNull(_columnIndexOfMainCategory)) {
            _result.setMain_category(null);
          } else {
            _result.setMain_category(_stmt.getText(_columnIndexOfMainCategory));
          }
          if (_stmt.isNull(_columnIndexOfTags)) {
            _result.setTags(null);
          } else {
            _result.setTags(_stmt.getText(_columnIndexOfTags));
          }
          if (_stmt.isNull(_columnIndexOfGround)) {
            _result.setGround(null);
          } else {
            _result.setGround(_stmt.getText(_columnIndexOfGround));
          }
          if (_stmt.isNull(_columnIndexOfCrowded)) {
            _result.setCrowded(null);
          } else {
            _result.setCrowded(_stmt.getText(_columnIndexOfCrowded));
          }
          if (_stmt.isNull(_columnIndexOfBestTime)) {
            _result.setBest_time(null);
          } else {
            _result.setBest_time(_stmt.getText(_columnIndexOfBestTime));
          }
          if (_stmt.isNull(_columnIndexOfVehicle)) {
            _result.setVehicle(null);
          } else {
            _result.setVehicle(_stmt.getText(_columnIndexOfVehicle));
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _result.setAddress(null);
          } else {
            _result.setAddress(_stmt.getText(_columnIndexOfAddress));
          }
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _result.setWebsite(null);
          } else {
            _result.setWebsite(_stmt.getText(_columnIndexOfWebsite));
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _result.setPhone(null);
          } else {
            _result.setPhone(_stmt.getText(_columnIndexOfPhone));
          }
          if (_stmt.isNull(_columnIndexOfWarnings)) {
            _result.setWarnings(null);
          } else {
            _result.setWarnings(_stmt.getText(_columnIndexOfWarnings));
          }
          if (_stmt.isNull(_columnIndexOfImage1Url)) {
            _result.setImage1_url(null);
          } else {
            _result.setImage1_url(_stmt.getText(_columnIndexOfImage1Url));
          }
          if (_stmt.isNull(_columnIndexOfImage2Url)) {
            _result.setImage2_url(null);
          } else {
            _result.setImage2_url(_stmt.getText(_columnIndexOfImage2Url));
          }
          if (_stmt.isNull(_columnIndexOfYoutube)) {
            _result.setYoutube(null);
          } else {
            _result.setYoutube(_stmt.getText(_columnIndexOfYoutube));
          }
          if (_stmt.isNull(_columnIndexOfGrid1)) {
            _result.setGrid1(null);
          } else {
            _result.setGrid1(_stmt.getText(_columnIndexOfGrid1));
          }
          if (_stmt.isNull(_columnIndexOfGrid2)) {
            _result.setGrid2(null);
          } else {
            _result.setGrid2(_stmt.getText(_columnIndexOfGrid2));
          }
          if (_stmt.isNull(_columnIndexOfGrid3)) {
            _result.setGrid3(null);
          } else {
            _result.setGrid3(_stmt.getText(_columnIndexOfGrid3));
          }
          if (_stmt.isNull(_columnIndexOfGrid4)) {
            _result.setGrid4(null);
          } else {
            _result.setGrid4(_stmt.getText(_columnIndexOfGrid4));
          }
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _result.setServer_id(null);
          } else {
            _result.setServer_id(_stmt.getText(_columnIndexOfServerId));
          }
          _result.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _result.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _result.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          _tmpIs_deleted = (int) (_stmt.getLong(_columnIndexOfIsDeleted)) != 0;
          _result.setIs_deleted(_tmpIs_deleted);
          _result.setDeleted_at(_stmt.getLong(_columnIndexOfDeletedAt));
          final boolean _tmpIs_dirty;
          _tmpIs_dirty = (int) (_stmt.getLong(_columnIndexOfIsDirty)) != 0;
          _result.setIs_dirty(_tmpIs_dirty);
          if (_stmt.isNull(_columnIndexOfPendingAction)) {
            _result.setPending_action(null);
          } else {
            _result.setPending_action(_stmt.getText(_columnIndexOfPendingAction));
          }
          final boolean _tmpHas_conflict;
          _tmpHas_conflict = (int) (_stmt.getLong(_columnIndexOfHasConflict)) != 0;
          _result.setHas_conflict(_tmpHas_conflict);
          // The three doubles come back exactly as bind stored them, so a location written and
          // read again keeps its full precision.
          _result.setLatitude(_stmt.getDouble(_columnIndexOfLatitude));
          _result.setLongitude(_stmt.getDouble(_columnIndexOfLongitude));
          _result.setAltitude(_stmt.getDouble(_columnIndexOfAltitude));
          final boolean _tmpShowOnMap;
          _tmpShowOnMap = (int) (_stmt.getLong(_columnIndexOfShowOnMap)) != 0;
          _result.setShowOnMap(_tmpShowOnMap);
          final boolean _tmpShowLineOnMap;
          _tmpShowLineOnMap = (int) (_stmt.getLong(_columnIndexOfShowLineOnMap)) != 0;
          _result.setShowLineOnMap(_tmpShowLineOnMap);
          final boolean _tmpIs_favorite;
          _tmpIs_favorite = (int) (_stmt.getLong(_columnIndexOfIsFavorite)) != 0;
          _result.setIs_favorite(_tmpIs_favorite);
          if (_stmt.isNull(_columnIndexOfFavoriteId)) {
            _result.setFavorite_id(null);
          } else {
            _result.setFavorite_id(_stmt.getText(_columnIndexOfFavoriteId));
          }
          if (_stmt.isNull(_columnIndexOfFavoriteOriginalId)) {
            _result.setFavorite_original_id(null);
          } else {
            _result.setFavorite_original_id(_stmt.getText(_columnIndexOfFavoriteOriginalId));
          }
        } else {
          // Returns null for an unknown id, including one whose row deleteById or a purge has
          // already removed.
          _result = null;
        }
        return _result;
      } finally {
        // The finally runs before performBlocking returns the value, so the entity handed back
        // holds plain copies of the values and no link to the statement.
        _stmt.close();
      }
    });
  }

  // Lists every row with the dirty flag set, in whatever order SQLite returns them, for a caller
  // to push upstream.
  @Override
  public List<EntityLocations> getDirtyLocations() {
    // Matches the integer 1 exactly, the value markDirty and bind write for true. A row is left
    // out once markSynced sets the flag to 0 or markDirty is called with dirty set to false.
    final String _sql = "SELECT * FROM locations WHERE is_dirty = 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfSymbol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symbol");
        final int _columnIndexOfPublic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "public");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final int _columnIndexOfContinent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _columnIndexOfCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfMainCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "main_category");
        final int _columnIndexOfTags = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tags");
        final int _columnIndexOfGround = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ground");
        final int _columnIndexOfCrowded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "crowded");
        final int _columnIndexOfBestTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "best_time");
        final int _columnIndexOfVehicle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicle");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfWebsite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "website");
        final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
        final int _columnIndexOfWarnings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "warnings");
        final int _columnIndexOfImage1Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image1_url");
        final int _columnIndexOfImage2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image2_url");
        final int _columnIndexOfYoutube = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "youtube");
        final int _columnIndexOfGrid1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid1");
        final int _columnIndexOfGrid2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid2");
        final int _columnIndexOfGrid3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid3");
        final int _columnIndexOfGrid4 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid4");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
        final int _columnIndexOfIsDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_dirty");
        final int _columnIndexOfPendingAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pending_action");
        final int _columnIndexOfHasConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "has_conflict");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfAltitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "altitude");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowOnMap");
        final int _columnIndexOfShowLineOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowLineOnMap");
        final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_favorite");
        final int _columnIndexOfFavoriteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_id");
        final int _columnIndexOfFavoriteOriginalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_original_id");
        // The list is created before stepping, so a query with no matches returns an empty list,
        // never null.
        final List<EntityLocations> _result = new ArrayList<EntityLocations>();
        // Each step moves to the next row and fills a new entity, so the items in the list never
        // share an object. The loop ends when step returns false.
        while (_stmt.step()) {
          final EntityLocations _item;
          // A fresh entity per row means the setters below start from the entity's default values;
          // every column is then written, so no default survives into the result.
          _item = new EntityLocations();
          _item.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _item.setTitle(null);
          } else {
            _item.setTitle(_stmt.getText(_columnIndexOfTitle));
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _item.setDescription(null);
          } else {
            _item.setDescription(_stmt.getText(_columnIndexOfDescription));
          }
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _item.setSymbol(null);
          } else {
            _item.setSymbol(_stmt.getText(_columnIndexOfSymbol));
          }
          final boolean _tmpPublic;
          _tmpPublic = (int) (_stmt.getLong(_columnIndexOfPublic)) != 0;
          _item.setPublic(_tmpPublic);
          final boolean _tmpApproved;
          _tmpApproved = (int) (_stmt.getLong(_columnIndexOfApproved)) != 0;
          _item.setApproved(_tmpApproved);
          if (_stmt.isNull(_columnIndexOfContinent)) {
            _item.setContinent(null);
          } else {
            _item.setContinent(_stmt.getText(_columnIndexOfContinent));
          }
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _item.setCountry(null);
          } else {
            _item.setCountry(_stmt.getText(_columnIndexOfCountry));
          }
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _item.setCategory(null);
          } else {
            _item.setCategory(_stmt.getText(_columnIndexOfCategory));
          }
          if (_stmt.isNull(_columnIndexOfMainCategory)) {
            _item.setMain_category(null);
          } else {
            _item.setMain_category(_stmt.getText(_columnIndexOfMainCategory));
          }
          if (_stmt.isNull(_columnIndexOfTags)) {
            _item.setTags(null);
          } else {
            _item.setTags(_stmt.getText(_columnIndexOfTags));
          }
          if (_stmt.isNull(_columnIndexOfGround)) {
            _item.setGround(null);
          } else {
            _item.setGround(_stmt.getText(_columnIndexOfGround));
          }
          if (_stmt.isNull(_columnIndexOfCrowded)) {
            _item.setCrowded(null);
          } else {
            _item.setCrowded(_stmt.getText(_columnIndexOfCrowded));
          }
          if (_stmt.isNull(_columnIndexOfBestTime)) {
            _item.setBest_time(null);
          } else {
            _item.setBest_time(_stmt.getText(_columnIndexOfBestTime));
          }
          if (_stmt.isNull(_columnIndexOfVehicle)) {
            _item.setVehicle(null);
          } else {
            _item.setVehicle(_stmt.getText(_columnIndexOfVehicle));
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.setAddress(null);
          } else {
            _item.setAddress(_stmt.getText(_columnIndexOfAddress));
          }
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _item.setWebsite(null);
          } else {
            _item.setWebsite(_stmt.getText(_columnIndexOfWebsite));
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _item.setPhone(null);
          } else {
            _item.setPhone(_stmt.getText(_columnIndexOfPhone));
          }
          if (_stmt.isNull(_columnIndexOfWarnings)) {
            _item.setWarnings(null);
          } else {
            _item.setWarnings(_stmt.getText(_columnIndexOfWarnings));
          }
          if (_stmt.isNull(_columnIndexOfImage1Url)) {
            _item.setImage1_url(null);
          } else {
            _item.setImage1_url(_stmt.getText(_columnIndexOfImage1Url));
          }
          if (_stmt.isNull(_columnIndexOfImage2Url)) {
            _item.setImage2_url(null);
          } else {
            _item.setImage2_url(_stmt.getText(_columnIndexOfImage2Url));
          }
          if (_stmt.isNull(_columnIndexOfYoutube)) {
            _item.setYoutube(null);
          } else {
            _item.setYoutube(_stmt.getText(_columnIndexOfYoutube));
          }
          if (_stmt.isNull(_columnIndexOfGrid1)) {
            _item.setGrid1(null);
          } else {
            _item.setGrid1(_stmt.getText(_columnIndexOfGrid1));
          }
          if (_stmt.isNull(_columnIndexOfGrid2)) {
            _item.setGrid2(null);
          } else {
            _item.setGrid2(_stmt.getText(_columnIndexOfGrid2));
          }
          if (_stmt.isNull(_columnIndexOfGrid3)) {
            _item.setGrid3(null);
          } else {
            _item.setGrid3(_stmt.getText(_columnIndexOfGrid3));
          }
          if (_stmt.isNull(_columnIndexOfGrid4)) {
            _item.setGrid4(null);
          } else {
            _item.setGrid4(_stmt.getText(_columnIndexOfGrid4));
          }
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.setServer_id(null);
          } else {
            _item.setServer_id(_stmt.getText(_columnIndexOfServerId));
          }
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          _tmpIs_deleted = (int) (_stmt.getLong(_columnIndexOfIsDeleted)) != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          _item.setDeleted_at(_stmt.getLong(_columnIndexOfDeletedAt));
          final boolean _tmpIs_dirty;
          // Every row here has is_dirty = 1, so this flag always reads true in this method's
          // results.
          _tmpIs_dirty = (int) (_stmt.getLong(_columnIndexOfIsDirty)) != 0;
          _item.setIs_dirty(_tmpIs_dirty);
          // pending_action is what tells a dirty row's caller which kind of change was recorded by
          // markDirty; NULL is kept as null rather than replaced by a default.
          if (_stmt.isNull(_columnIndexOfPendingAction)) {
            _item.setPending_action(null);
          } else {
            _item.setPending_action(_stmt.getText(_columnIndexOfPendingAction));
          }
          final boolean _tmpHas_conflict;
          _tmpHas_conflict = (int) (_stmt.getLong(_columnIndexOfHasConflict)) != 0;
          _item.setHas_conflict(_tmpHas_conflict);
          _item.setLatitude(_stmt.getDouble(_columnIndexOfLatitude));
          _item.setLongitude(_stmt.getDouble(_columnIndexOfLongitude));
          _item.setAltitude(_stmt.getDouble(_columnIndexOfAltitude));
          final boolean _tmpShowOnMap;
          _tmpShowOnMap = (int) (_stmt.getLong(_columnIndexOfShowOnMap)) != 0;
          _item.setShowOnMap(_tmpShowOnMap);
          final boolean _tmpShowLineOnMap;
          _tmpShowLineOnMap = (int) (_stmt.getLong(_columnIndexOfShowLineOnMap)) != 0;
          _item.setShowLineOnMap(_tmpShowLineOnMap);
          final boolean _tmpIs_favorite;
          _tmpIs_favorite = (int) (_stmt.getLong(_columnIndexOfIsFavorite)) != 0;
          _item.setIs_favorite(_tmpIs_favorite);
          if (_stmt.isNull(_columnIndexOfFavoriteId)) {
            _item.setFavorite_id(null);
          } else {
            _item.setFavorite_id(_stmt.getText(_columnIndexOfFavoriteId));
          }
          if (_stmt.isNull(_columnIndexOfFavoriteOriginalId)) {
            _item.setFavorite_original_id(null);
          } else {
            _item.setFavorite_original_id(_stmt.getText(_columnIndexOfFavoriteOriginalId));
          }
          // The entity is appended only after every column has been set, so a read that throws
          // partway leaves the list without a half-built entry, and the exception ends the call.
          _result.add(_item);
        }
        // Returns the whole list at once; all rows are held in memory, so its size grows with the
        // number of dirty rows.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists rows that have never received a usable server id and are not marked deleted.
  @Override
  public List<EntityLocations> getLocalOnlyLocations() {
    // The first group treats four forms as "no server id": SQL NULL, an empty or all-space string,
    // the text null in any case after trimming, and the text 0 after trimming. For example ' NULL
    // ' becomes 'null' after TRIM and LOWER and matches, ' 0 ' becomes '0' and matches, while '00'
    // and 'abc' do not. The second group keeps rows whose is_deleted is 0 or NULL, leaving out any
    // that are marked deleted.
    final String _sql = "SELECT * FROM locations WHERE (server_id IS NULL OR TRIM(server_id) = '' OR LOWER(TRIM(server_id)) = 'null' OR TRIM(server_id) = '0') AND (is_deleted = 0 OR is_deleted IS NULL)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfSymbol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symbol");
        final int _columnIndexOfPublic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "public");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final int _columnIndexOfContinent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _columnIndexOfCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfMainCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "main_category");
        final int _columnIndexOfTags = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tags");
        final int _columnIndexOfGround = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ground");
        final int _columnIndexOfCrowded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "crowded");
        final int _columnIndexOfBestTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "best_time");
        final int _columnIndexOfVehicle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicle");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfWebsite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "website");
        final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
        final int _columnIndexOfWarnings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "warnings");
        final int _columnIndexOfImage1Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image1_url");
        final int _columnIndexOfImage2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image2_url");
        final int _columnIndexOfYoutube = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "youtube");
        final int _columnIndexOfGrid1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid1");
        final int _columnIndexOfGrid2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid2");
        final int _columnIndexOfGrid3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid3");
        final int _columnIndexOfGrid4 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid4");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
        final int _columnIndexOfIsDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_dirty");
        final int _columnIndexOfPendingAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pending_action");
        final int _columnIndexOfHasConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "has_conflict");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfAltitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "altitude");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowOnMap");
        final int _columnIndexOfShowLineOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowLineOnMap");
        final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_favorite");
        final int _columnIndexOfFavoriteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_id");
        final int _columnIndexOfFavoriteOriginalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_original_id");
        // Starts empty, so when every row already has a server id the method returns an empty
        // list.
        final List<EntityLocations> _result = new ArrayList<EntityLocations>();
        // Row order follows SQLite's scan, since the query sets no ORDER BY; callers must not rely
        // on insertion order.
        while (_stmt.step()) {
          final EntityLocations _item;
          _item = new EntityLocations();
          _item.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _item.setTitle(null);
          } else {
            _item.setTitle(_stmt.getText(_columnIndexOfTitle));
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _item.setDescription(null);
          } else {
            _item.setDescription(_stmt.getText(_columnIndexOfDescription));
          }
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _item.setSymbol(null);
          } else {
            _item.setSymbol(_stmt.getText(_columnIndexOfSymbol));
          }
          final boolean _tmpPublic;
          _tmpPublic = (int) (_stmt.getLong(_columnIndexOfPublic)) != 0;
          _item.setPublic(_tmpPublic);
          final boolean _tmpApproved;
          _tmpApproved = (int) (_stmt.getLong(_columnIndexOfApproved)) != 0;
          _item.setApproved(_tmpApproved);
          if (_stmt.isNull(_columnIndexOfContinent)) {
            _item.setContinent(null);
          } else {
            _item.setContinent(_stmt.getText(_columnIndexOfContinent));
          }
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _item.setCountry(null);
          } else {
            _item.setCountry(_stmt.getText(_columnIndexOfCountry));
          }
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _item.setCategory(null);
          } else {
            _item.setCategory(_stmt.getText(_columnIndexOfCategory));
          }
          if (_stmt.isNull(_columnIndexOfMainCategory)) {
            _item.setMain_category(null);
          } else {
            _item.setMain_category(_stmt.getText(_columnIndexOfMainCategory));
          }
          if (_stmt.isNull(_columnIndexOfTags)) {
            _item.setTags(null);
          } else {
            _item.setTags(_stmt.getText(_columnIndexOfTags));
          }
          if (_stmt.isNull(_columnIndexOfGround)) {
            _item.setGround(null);
          } else {
            _item.setGround(_stmt.getText(_columnIndexOfGround));
          }
          if (_stmt.isNull(_columnIndexOfCrowded)) {
            _item.setCrowded(null);
          } else {
            _item.setCrowded(_stmt.getText(_columnIndexOfCrowded));
          }
          if (_stmt.isNull(_columnIndexOfBestTime)) {
            _item.setBest_time(null);
          } else {
            _item.setBest_time(_stmt.getText(_columnIndexOfBestTime));
          }
          if (_stmt.isNull(_columnIndexOfVehicle)) {
            _item.setVehicle(null);
          } else {
            _item.setVehicle(_stmt.getText(_columnIndexOfVehicle));
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.setAddress(null);
          } else {
            _item.setAddress(_stmt.getText(_columnIndexOfAddress));
          }
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _item.setWebsite(null);
          } else {
            _item.setWebsite(_stmt.getText(_columnIndexOfWebsite));
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _item.setPhone(null);
          } else {
            _item.setPhone(_stmt.getText(_columnIndexOfPhone));
          }
          if (_stmt.isNull(_columnIndexOfWarnings)) {
            _item.setWarnings(null);
          } else {
            _item.setWarnings(_stmt.getText(_columnIndexOfWarnings));
          }
          if (_stmt.isNull(_columnIndexOfImage1Url)) {
            _item.setImage1_url(null);
          } else {
            _item.setImage1_url(_stmt.getText(_columnIndexOfImage1Url));
          }
          if (_stmt.isNull(_columnIndexOfImage2Url)) {
            _item.setImage2_url(null);
          } else {
            _item.setImage2_url(_stmt.getText(_columnIndexOfImage2Url));
          }
          if (_stmt.isNull(_columnIndexOfYoutube)) {
            _item.setYoutube(null);
          } else {
            _item.setYoutube(_stmt.getText(_columnIndexOfYoutube));
          }
          if (_stmt.isNull(_columnIndexOfGrid1)) {
            _item.setGrid1(null);
          } else {
            _item.setGrid1(_stmt.getText(_columnIndexOfGrid1));
          }
          if (_stmt.isNull(_columnIndexOfGrid2)) {
            _item.setGrid2(null);
          } else {
            _item.setGrid2(_stmt.getText(_columnIndexOfGrid2));
          }
          if (_stmt.isNull(_columnIndexOfGrid3)) {
            _item.setGrid3(null);
          } else {
            _item.setGrid3(_stmt.getText(_columnIndexOfGrid3));
          }
          if (_stmt.isNull(_columnIndexOfGrid4)) {
            _item.setGrid4(null);
          } else {
            _item.setGrid4(_stmt.getText(_columnIndexOfGrid4));
          }
          // server_id is read back exactly as stored. A row matched because its value is the text
          // null therefore carries the string "null", not Java null, and a caller testing only for
          // null would see it as having an id.
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.setServer_id(null);
          } else {
            _item.setServer_id(_stmt.getText(_columnIndexOfServerId));
          }
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          // Rows with a NULL is_deleted pass the filter above and come back here with the flag
          // false, because the NULL integer reads as 0.
          _tmpIs_deleted = (int) (_stmt.getLong(_columnIndexOfIsDeleted)) != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          _item.setDeleted_at(_stmt.getLong(_columnIndexOfDeletedAt));
          final boolean _tmpIs_dirty;
          _tmpIs_dirty = (int) (_stmt.getLong(_columnIndexOfIsDirty)) != 0;
          _item.setIs_dirty(_tmpIs_dirty);
          if (_stmt.isNull(_columnIndexOfPendingAction)) {
            _item.setPending_action(null);
          } else {
            _item.setPending_action(_stmt.getText(_columnIndexOfPendingAction));
          }
          final boolean _tmpHas_conflict;
          _tmpHas_conflict = (int) (_stmt.getLong(_columnIndexOfHasConflict)) != 0;
          _item.setHas_conflict(_tmpHas_conflict);
          _item.setLatitude(_stmt.getDouble(_columnIndexOfLatitude));
          _item.setLongitude(_stmt.getDouble(_columnIndexOfLongitude));
          _item.setAltitude(_stmt.getDouble(_columnIndexOfAltitude));
          final boolean _tmpShowOnMap;
          _tmpShowOnMap = (int) (_stmt.getLong(_columnIndexOfShowOnMap)) != 0;
          _item.setShowOnMap(_tmpShowOnMap);
          final boolean _tmpShowLineOnMap;
          _tmpShowLineOnMap = (int) (_stmt.getLong(_columnIndexOfShowLineOnMap)) != 0;
          _item.setShowLineOnMap(_tmpShowLineOnMap);
          final boolean _tmpIs_favorite;
          _tmpIs_favorite = (int) (_stmt.getLong(_columnIndexOfIsFavorite)) != 0;
          _item.setIs_favorite(_tmpIs_favorite);
          if (_stmt.isNull(_columnIndexOfFavoriteId)) {
            _item.setFavorite_id(null);
          } else {
            _item.setFavorite_id(_stmt.getText(_columnIndexOfFavoriteId));
          }
          if (_stmt.isNull(_columnIndexOfFavoriteOriginalId)) {
            _item.setFavorite_original_id(null);
          } else {
            _item.setFavorite_original_id(_stmt.getText(_columnIndexOfFavoriteOriginalId));
          }
          _result.add(_item);
        }
        // Each entry is a separate entity; changing one in memory does not touch the table until
        // an update method or insert writes it.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists the rows that purgeDeletedSynced would remove: marked deleted and not dirty.
  @Override
  public List<EntityLocations> getDeletedSyncedLocations() {
    // Uses the same WHERE clause as purgeDeletedSynced, so calling this first shows exactly which
    // rows the purge will delete, provided no write happens between the two calls.
    final String _sql = "SELECT * FROM locations WHERE is_deleted = 1 AND is_dirty = 0";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfSymbol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symbol");
        final int _columnIndexOfPublic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "public");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final int _columnIndexOfContinent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _columnIndexOfCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfMainCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "main_category");
        final int _columnIndexOfTags = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tags");
        final int _columnIndexOfGround = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ground");
        final int _columnIndexOfCrowded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "crowded");
        final int _columnIndexOfBestTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "best_time");
        final int _columnIndexOfVehicle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicle");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfWebsite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "website");
        final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
        final int _columnIndexOfWarnings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "warnings");
        final int _columnIndexOfImage1Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image1_url");
        final int _columnIndexOfImage2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image2_url");
        final int _columnIndexOfYoutube = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "youtube");
        final int _columnIndexOfGrid1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid1");
        final int _columnIndexOfGrid2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid2");
        final int _columnIndexOfGrid3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid3");
        final int _columnIndexOfGrid4 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid4");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
        final int _columnIndexOfIsDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_dirty");
        final int _columnIndexOfPendingAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pending_action");
        final int _columnIndexOfHasConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "has_conflict");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfAltitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "altitude");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowOnMap");
        final int _columnIndexOfShowLineOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowLineOnMap");
        final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_favorite");
        final int _columnIndexOfFavoriteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_id");
        final int _columnIndexOfFavoriteOriginalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_original_id");
        // Empty when nothing is both deleted and clean, in which case the purge deletes nothing.
        final List<EntityLocations> _result = new ArrayList<EntityLocations>();
        while (_stmt.step()) {
          final EntityLocations _item;
          _item = new EntityLocations();
          _item.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _item.setTitle(null);
          } else {
            _item.setTitle(_stmt.getText(_columnIndexOfTitle));
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _item.setDescription(null);
          } else {
            _item.setDescription(_stmt.getText(_columnIndexOfDescription));
          }
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _item.setSymbol(null);
          } else {
            _item.setSymbol(_stmt.getText(_columnIndexOfSymbol));
          }
          final boolean _tmpPublic;
          _tmpPublic = (int) (_stmt.getLong(_columnIndexOfPublic)) != 0;
          _item.setPublic(_tmpPublic);
          final boolean _tmpApproved;
          _tmpApproved = (int) (_stmt.getLong(_columnIndexOfApproved)) != 0;
          _item.setApproved(_tmpApproved);
          if (_stmt.isNull(_columnIndexOfContinent)) {
            _item.setContinent(null);
          } else {
            _item.setContinent(_stmt.getText(_columnIndexOfContinent));
          }
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _item.setCountry(null);
          } else {
            _item.setCountry(_stmt.getText(_columnIndexOfCountry));
          }
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _item.setCategory(null);
          } else {
            _item.setCategory(_stmt.getText(_columnIndexOfCategory));
          }
          if (_stmt.isNull(_columnIndexOfMainCategory)) {
            _item.setMain_category(null);
          } else {
            _item.setMain_category(_stmt.getText(_columnIndexOfMainCategory));
          }
          if (_stmt.isNull(_columnIndexOfTags)) {
            _item.setTags(null);
          } else {
            _item.setTags(_stmt.getText(_columnIndexOfTags));
          }
          if (_stmt.isNull(_columnIndexOfGround)) {
            _item.setGround(null);
          } else {
            _item.setGround(_stmt.getText(_columnIndexOfGround));
          }
          if (_stmt.isNull(_columnIndexOfCrowded)) {
            _item.setCrowded(null);
          } else {
            _item.setCrowded(_stmt.getText(_columnIndexOfCrowded));
          }
          if (_stmt.isNull(_columnIndexOfBestTime)) {
            _item.setBest_time(null);
          } else {
            _item.setBest_time(_stmt.getText(_columnIndexOfBestTime));
          }
          if (_stmt.isNull(_columnIndexOfVehicle)) {
            _item.setVehicle(null);
          } else {
            _item.setVehicle(_stmt.getText(_columnIndexOfVehicle));
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.setAddress(null);
          } else {
            _item.setAddress(_stmt.getText(_columnIndexOfAddress));
          }
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _item.setWebsite(null);
          } else {
            _item.setWebsite(_stmt.getText(_columnIndexOfWebsite));
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _item.setPhone(null);
          } else {
            _item.setPhone(_stmt.getText(_columnIndexOfPhone));
          }
          if (_stmt.isNull(_columnIndexOfWarnings)) {
            _item.setWarnings(null);
          } else {
            _item.setWarnings(_stmt.getText(_columnIndexOfWarnings));
          }
          if (_stmt.isNull(_columnIndexOfImage1Url)) {
            _item.setImage1_url(null);
          } else {
            _item.setImage1_url(_stmt.getText(_columnIndexOfImage1Url));
          }
          if (_stmt.isNull(_columnIndexOfImage2Url)) {
            _item.setImage2_url(null);
          } else {
            _item.setImage2_url(_stmt.getText(_columnIndexOfImage2Url));
          }
          if (_stmt.isNull(_columnIndexOfYoutube)) {
            _item.setYoutube(null);
          } else {
            _item.setYoutube(_stmt.getText(_columnIndexOfYoutube));
          }
          if (_stmt.isNull(_columnIndexOfGrid1)) {
            _item.setGrid1(null);
          } else {
            _item.setGrid1(_stmt.getText(_columnIndexOfGrid1));
          }
          if (_stmt.isNull(_columnIndexOfGrid2)) {
            _item.setGrid2(null);
          } else {
            _item.setGrid2(_stmt.getText(_columnIndexOfGrid2));
          }
          if (_stmt.isNull(_columnIndexOfGrid3)) {
            _item.setGrid3(null);
          } else {
            _item.setGrid3(_stmt.getText(_columnIndexOfGrid3));
          }
          if (_stmt.isNull(_columnIndexOfGrid4)) {
            _item.setGrid4(null);
          } else {
            _item.setGrid4(_stmt.getText(_columnIndexOfGrid4));
          }
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.setServer_id(null);
          } else {
            _item.setServer_id(_stmt.getText(_columnIndexOfServerId));
          }
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          // Always reads true here, since the query selects only is_deleted = 1.
          _tmpIs_deleted = (int) (_stmt.getLong(_columnIndexOfIsDeleted)) != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          _item.setDeleted_at(_stmt.getLong(_columnIndexOfDeletedAt));
          final boolean _tmpIs_dirty;
          // Always reads false here, since the query selects only is_dirty = 0.
          _tmpIs_dirty = (int) (_stmt.getLong(_columnIndexOfIsDirty)) != 0;
          _item.setIs_dirty(_tmpIs_dirty);
          if (_stmt.isNull(_columnIndexOfPendingAction)) {
            _item.setPending_action(null);
          } else {
            _item.setPending_action(_stmt.getText(_columnIndexOfPendingAction));
          }
          final boolean _tmpHas_conflict;
          _tmpHas_conflict = (int) (_stmt.getLong(_columnIndexOfHasConflict)) != 0;
          _item.setHas_conflict(_tmpHas_conflict);
          _item.setLatitude(_stmt.getDouble(_columnIndexOfLatitude));
          _item.setLongitude(_stmt.getDouble(_columnIndexOfLongitude));
          _item.setAltitude(_stmt.getDouble(_columnIndexOfAltitude));
          final boolean _tmpShowOnMap;
          _tmpShowOnMap = (int) (_stmt.getLong(_columnIndexOfShowOnMap)) != 0;
          _item.setShowOnMap(_tmpShowOnMap);
          final boolean _tmpShowLineOnMap;
          _tmpShowLineOnMap = (int) (_stmt.getLong(_columnIndexOfShowLineOnMap)) != 0;
          _item.setShowLineOnMap(_tmpShowLineOnMap);
          final boolean _tmpIs_favorite;
          _tmpIs_favorite = (int) (_stmt.getLong(_columnIndexOfIsFavorite)) != 0;
          _item.setIs_favorite(_tmpIs_favorite);
          if (_stmt.isNull(_columnIndexOfFavoriteId)) {
            _item.setFavorite_id(null);
          } else {
            _item.setFavorite_id(_stmt.getText(_columnIndexOfFavoriteId));
          }
          if (_stmt.isNull(_columnIndexOfFavoriteOriginalId)) {
            _item.setFavorite_original_id(null);
          } else {
            _item.setFavorite_original_id(_stmt.getText(_columnIndexOfFavoriteOriginalId));
          }
          _result.add(_item);
        }
        // The entities stay usable after the purge, because they are copies filled from the
        // statement, not views of the rows.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every row of the table with no filter at all.
  @Override
  public List<EntityLocations> getAllLocations() {
    // Includes rows marked deleted, dirty rows and favorites alike. Callers wanting only live rows
    // use getAllLocationsNotDeleted instead.
    final String _sql = "SELECT * FROM locations";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfSymbol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symbol");
        final int _columnIndexOfPublic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "public");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final int _columnIndexOfContinent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _columnIndexOfCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfMainCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "main_category");
        final int _columnIndexOfTags = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tags");
        final int _columnIndexOfGround = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ground");
        final int _columnIndexOfCrowded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "crowded");
        final int _columnIndexOfBestTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "best_time");
        final int _columnIndexOfVehicle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicle");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfWebsite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "website");
        final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
        final int _columnIndexOfWarnings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "warnings");
        final int _columnIndexOfImage1Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image1_url");
        final int _columnIndexOfImage2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image2_url");
        final int _columnIndexOfYoutube = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "youtube");
        final int _columnIndexOfGrid1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid1");
        final int _columnIndexOfGrid2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid2");
        final int _columnIndexOfGrid3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid3");
        final int _columnIndexOfGrid4 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid4");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
        final int _columnIndexOfIsDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_dirty");
        final int _columnIndexOfPendingAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pending_action");
        final int _columnIndexOfHasConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "has_conflict");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfAltitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "altitude");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowOnMap");
        final int _columnIndexOfShowLineOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowLineOnMap");
        final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_favorite");
        final int _columnIndexOfFavoriteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_id");
        final int _columnIndexOfFavoriteOriginalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_original_id");
        // The list grows by one per row, so its final size equals the row count of the table at
        // the moment the query ran.
        final List<EntityLocations> _result = new ArrayList<EntityLocations>();
        // One pass over the result; each step reuses the column positions found above, which stay
        // valid for every row of this statement.
        while (_stmt.step()) {
          final EntityLocations _item;
          _item = new EntityLocations();
          // Local id of the row, copied through the same field bind reads, so an entity from this
          // list can go back to insert and replace its own row.
          _item.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _item.setTitle(null);
          } else {
            _item.setTitle(_stmt.getText(_columnIndexOfTitle));
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _item.setDescription(null);
          } else {
            _item.setDescription(_stmt.getText(_columnIndexOfDescription));
          }
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _item.setSymbol(null);
          } else {
            _item.setSymbol(_stmt.getText(_columnIndexOfSymbol));
          }
          final boolean _tmpPublic;
          _tmpPublic = (int) (_stmt.getLong(_columnIndexOfPublic)) != 0;
          _item.setPublic(_tmpPublic);
          final boolean _tmpApproved;
          _tmpApproved = (int) (_stmt.getLong(_columnIndexOfApproved)) != 0;
          _item.setApproved(_tmpApproved);
          if (_stmt.isNull(_columnIndexOfContinent)) {
            _item.setContinent(null);
          } else {
            _item.setContinent(_stmt.getText(_columnIndexOfContinent));
          }
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _item.setCountry(null);
          } else {
            _item.setCountry(_stmt.getText(_columnIndexOfCountry));
          }
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _item.setCategory(null);
          } else {
            _item.setCategory(_stmt.getText(_columnIndexOfCategory));
          }
          if (_stmt.isNull(_columnIndexOfMainCategory)) {
            _item.setMain_category(null);
          } else {
            _item.setMain_category(_stmt.getText(_columnIndexOfMainCategory));
          }
          if (_stmt.isNull(_columnIndexOfTags)) {
            _item.setTags(null);
          } else {
            _item.setTags(_stmt.getText(_columnIndexOfTags));
          }
          if (_stmt.isNull(_columnIndexOfGround)) {
            _item.setGround(null);
          } else {
            _item.setGround(_stmt.getText(_columnIndexOfGround));
          }
          if (_stmt.isNull(_columnIndexOfCrowded)) {
            _item.setCrowded(null);
          } else {
            _item.setCrowded(_stmt.getText(_columnIndexOfCrowded));
          }
          if (_stmt.isNull(_columnIndexOfBestTime)) {
            _item.setBest_time(null);
          } else {
            _item.setBest_time(_stmt.getText(_columnIndexOfBestTime));
          }
          if (_stmt.isNull(_columnIndexOfVehicle)) {
            _item.setVehicle(null);
          } else {
            _item.setVehicle(_stmt.getText(_columnIndexOfVehicle));
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.setAddress(null);
          } else {
            _item.setAddress(_stmt.getText(_columnIndexOfAddress));
          }
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _item.setWebsite(null);
          } else {
            _item.setWebsite(_stmt.getText(_columnIndexOfWebsite));
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _item.setPhone(null);
          } else {
            _item.setPhone(_stmt.getText(_columnIndexOfPhone));
          }
          if (_stmt.isNull(_columnIndexOfWarnings)) {
            _item.setWarnings(null);
          } else {
            _item.setWarnings(_stmt.getText(_columnIndexOfWarnings));
          }
          if (_stmt.isNull(_columnIndexOfImage1Url)) {
            _item.setImage1_url(null);
          } else {
            _item.setImage1_url(_stmt.getText(_columnIndexOfImage1Url));
          }
          if (_stmt.isNull(_columnIndexOfImage2Url)) {
            _item.setImage2_url(null);
          } else {
            _item.setImage2_url(_stmt.getText(_columnIndexOfImage2Url));
          }
          if (_stmt.isNull(_columnIndexOfYoutube)) {
            _item.setYoutube(null);
          } else {
            _item.setYoutube(_stmt.getText(_columnIndexOfYoutube));
          }
          if (_stmt.isNull(_columnIndexOfGrid1)) {
            _item.setGrid1(null);
          } else {
            _item.setGrid1(_stmt.getText(_columnIndexOfGrid1));
          }
          if (_stmt.isNull(_columnIndexOfGrid2)) {
            _item.setGrid2(null);
          } else {
            _item.setGrid2(_stmt.getText(_columnIndexOfGrid2));
          }
          if (_stmt.isNull(_columnIndexOfGrid3)) {
            _item.setGrid3(null);
          } else {
            _item.setGrid3(_stmt.getText(_columnIndexOfGrid3));
          }
          if (_stmt.isNull(_columnIndexOfGrid4)) {
            _item.setGrid4(null);
          } else {
            _item.setGrid4(_stmt.getText(_columnIndexOfGrid4));
          }
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.setServer_id(null);
          } else {
            _item.setServer_id(_stmt.getText(_columnIndexOfServerId));
          }
          // The timestamps reach the entity unchanged, so a caller can compare local_updated_at
          // with remote_updated_at to see which side changed last.
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          _tmpIs_deleted = (int) (_stmt.getLong(_columnIndexOfIsDeleted)) != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          _item.setDeleted_at(_stmt.getLong(_columnIndexOfDeletedAt));
          final boolean _tmpIs_dirty;
          _tmpIs_dirty = (int) (_stmt.getLong(_columnIndexOfIsDirty)) != 0;
          _item.setIs_dirty(_tmpIs_dirty);
          if (_stmt.isNull(_columnIndexOfPendingAction)) {
            _item.setPending_action(null);
          } else {
            _item.setPending_action(_stmt.getText(_columnIndexOfPendingAction));
          }
          final boolean _tmpHas_conflict;
          _tmpHas_conflict = (int) (_stmt.getLong(_columnIndexOfHasConflict)) != 0;
          _item.setHas_conflict(_tmpHas_conflict);
          _item.setLatitude(_stmt.getDouble(_columnIndexOfLatitude));
          _item.setLongitude(_stmt.getDouble(_columnIndexOfLongitude));
          _item.setAltitude(_stmt.getDouble(_columnIndexOfAltitude));
          final boolean _tmpShowOnMap;
          _tmpShowOnMap = (int) (_stmt.getLong(_columnIndexOfShowOnMap)) != 0;
          _item.setShowOnMap(_tmpShowOnMap);
          final boolean _tmpShowLineOnMap;
          _tmpShowLineOnMap = (int) (_stmt.getLong(_columnIndexOfShowLineOnMap)) != 0;
          _item.setShowLineOnMap(_tmpShowLineOnMap);
          final boolean _tmpIs_favorite;
          _tmpIs_favorite = (int) (_stmt.getLong(_columnIndexOfIsFavorite)) != 0;
          _item.setIs_favorite(_tmpIs_favorite);
          if (_stmt.isNull(_columnIndexOfFavoriteId)) {
            _item.setFavorite_id(null);
          } else {
            _item.setFavorite_id(_stmt.getText(_columnIndexOfFavoriteId));
          }
          if (_stmt.isNull(_columnIndexOfFavoriteOriginalId)) {
            _item.setFavorite_original_id(null);
          } else {
            _item.setFavorite_original_id(_stmt.getText(_columnIndexOfFavoriteOriginalId));
          }
          _result.add(_item);
        }
        // Returned as a plain ArrayList; the caller may modify it freely without any effect on the
        // database.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists rows not marked deleted, using a stricter test than getLocalOnlyLocations.
  @Override
  public List<EntityLocations> getAllLocationsNotDeleted() {
    // Matches only the integer 0. A row whose is_deleted is NULL is left out here, although
    // getLocalOnlyLocations counts such a row as not deleted. Rows written by insert always carry
    // 0 or 1.
    final String _sql = "SELECT * FROM locations WHERE is_deleted = 0";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfSymbol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symbol");
        final int _columnIndexOfPublic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "public");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final int _columnIndexOfContinent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _columnIndexOfCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfMainCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "main_category");
        final int _columnIndexOfTags = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tags");
        final int _columnIndexOfGround = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ground");
        final int _columnIndexOfCrowded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "crowded");
        final int _columnIndexOfBestTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "best_time");
        final int _columnIndexOfVehicle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicle");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfWebsite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "website");
        final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
        final int _columnIndexOfWarnings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "warnings");
        final int _columnIndexOfImage1Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image1_url");
        final int _columnIndexOfImage2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image2_url");
        final int _columnIndexOfYoutube = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "youtube");
        final int _columnIndexOfGrid1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid1");
        final int _columnIndexOfGrid2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid2");
        final int _columnIndexOfGrid3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid3");
        final int _columnIndexOfGrid4 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid4");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
        final int _columnIndexOfIsDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_dirty");
        final int _columnIndexOfPendingAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pending_action");
        final int _columnIndexOfHasConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "has_conflict");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfAltitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "altitude");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowOnMap");
        final int _columnIndexOfShowLineOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowLineOnMap");
        final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_favorite");
        final int _columnIndexOfFavoriteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_id");
        final int _columnIndexOfFavoriteOriginalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_original_id");
        // Empty when every row is marked deleted or the table is empty.
        final List<EntityLocations> _result = new ArrayList<EntityLocations>();
        while (_stmt.step()) {
          final EntityLocations _item;
          _item = new EntityLocations();
          _item.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _item.setTitle(null);
          } else {
            _item.setTitle(_stmt.getText(_columnIndexOfTitle));
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _item.setDescription(null);
          } else {
            _item.setDescription(_stmt.getText(_columnIndexOfDescription));
          }
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _item.setSymbol(null);
          } else {
            _item.setSymbol(_stmt.getText(_columnIndexOfSymbol));
          }
          final boolean _tmpPublic;
          _tmpPublic = (int) (_stmt.getLong(_columnIndexOfPublic)) != 0;
          _item.setPublic(_tmpPublic);
          final boolean _tmpApproved;
          _tmpApproved = (int) (_stmt.getLong(_columnIndexOfApproved)) != 0;
          _item.setApproved(_tmpApproved);
          if (_stmt.isNull(_columnIndexOfContinent)) {
            _item.setContinent(null);
          } else {
            _item.setContinent(_stmt.getText(_columnIndexOfContinent));
          }
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _item.setCountry(null);
          } else {
            _item.setCountry(_stmt.getText(_columnIndexOfCountry));
          }
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _item.setCategory(null);
          } else {
            _item.setCategory(_stmt.getText(_columnIndexOfCategory));
          }
          if (_stmt.isNull(_columnIndexOfMainCategory)) {
            _item.setMain_category(null);
          } else {
            _item.setMain_category(_stmt.getText(_columnIndexOfMainCategory));
          }
          if (_stmt.isNull(_columnIndexOfTags)) {
            _item.setTags(null);
          } else {
            _item.setTags(_stmt.getText(_columnIndexOfTags));
          }
          if (_stmt.isNull(_columnIndexOfGround)) {
            _item.setGround(null);
          } else {
            _item.setGround(_stmt.getText(_columnIndexOfGround));
          }
          if (_stmt.isNull(_columnIndexOfCrowded)) {
            _item.setCrowded(null);
          } else {
            _item.setCrowded(_stmt.getText(_columnIndexOfCrowded));
          }
          if (_stmt.isNull(_columnIndexOfBestTime)) {
            _item.setBest_time(null);
          } else {
            _item.setBest_time(_stmt.getText(_columnIndexOfBestTime));
          }
          if (_stmt.isNull(_columnIndexOfVehicle)) {
            _item.setVehicle(null);
          } else {
            _item.setVehicle(_stmt.getText(_columnIndexOfVehicle));
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.setAddress(null);
          } else {
            _item.setAddress(_stmt.getText(_columnIndexOfAddress));
          }
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _item.setWebsite(null);
          } else {
            _item.setWebsite(_stmt.getText(_columnIndexOfWebsite));
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _item.setPhone(null);
          } else {
            _item.setPhone(_stmt.getText(_columnIndexOfPhone));
          }
          if (_stmt.isNull(_columnIndexOfWarnings)) {
            _item.setWarnings(null);
          } else {
            _item.setWarnings(_stmt.getText(_columnIndexOfWarnings));
          }
          if (_stmt.isNull(_columnIndexOfImage1Url)) {
            _item.setImage1_url(null);
          } else {
            _item.setImage1_url(_stmt.getText(_columnIndexOfImage1Url));
          }
          if (_stmt.isNull(_columnIndexOfImage2Url)) {
            _item.setImage2_url(null);
          } else {
            _item.setImage2_url(_stmt.getText(_columnIndexOfImage2Url));
          }
          if (_stmt.isNull(_columnIndexOfYoutube)) {
            _item.setYoutube(null);
          } else {
            _item.setYoutube(_stmt.getText(_columnIndexOfYoutube));
          }
          if (_stmt.isNull(_columnIndexOfGrid1)) {
            _item.setGrid1(null);
          } else {
            _item.setGrid1(_stmt.getText(_columnIndexOfGrid1));
          }
          if (_stmt.isNull(_columnIndexOfGrid2)) {
            _item.setGrid2(null);
          } else {
            _item.setGrid2(_stmt.getText(_columnIndexOfGrid2));
          }
          if (_stmt.isNull(_columnIndexOfGrid3)) {
            _item.setGrid3(null);
          } else {
            _item.setGrid3(_stmt.getText(_columnIndexOfGrid3));
          }
          if (_stmt.isNull(_columnIndexOfGrid4)) {
            _item.setGrid4(null);
          } else {
            _item.setGrid4(_stmt.getText(_columnIndexOfGrid4));
          }
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.setServer_id(null);
          } else {
            _item.setServer_id(_stmt.getText(_columnIndexOfServerId));
          }
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          // Always reads false here, because the filter admits only is_deleted = 0.
          _tmpIs_deleted = (int) (_stmt.getLong(_columnIndexOfIsDeleted)) != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          _item.setDeleted_at(_stmt.getLong(_columnIndexOfDeletedAt));
          final boolean _tmpIs_dirty;
          _tmpIs_dirty = (int) (_stmt.getLong(_columnIndexOfIsDirty)) != 0;
          _item.setIs_dirty(_tmpIs_dirty);
          if (_stmt.isNull(_columnIndexOfPendingAction)) {
            _item.setPending_action(null);
          } else {
            _item.setPending_action(_stmt.getText(_columnIndexOfPendingAction));
          }
          final boolean _tmpHas_conflict;
          _tmpHas_conflict = (int) (_stmt.getLong(_columnIndexOfHasConflict)) != 0;
          _item.setHas_conflict(_tmpHas_conflict);
          _item.setLatitude(_stmt.getDouble(_columnIndexOfLatitude));
          _item.setLongitude(_stmt.getDouble(_columnIndexOfLongitude));
          _item.setAltitude(_stmt.getDouble(_columnIndexOfAltitude));
          final boolean _tmpShowOnMap;
          _tmpShowOnMap = (int) (_stmt.getLong(_columnIndexOfShowOnMap)) != 0;
          _item.setShowOnMap(_tmpShowOnMap);
          final boolean _tmpShowLineOnMap;
          _tmpShowLineOnMap = (int) (_stmt.getLong(_columnIndexOfShowLineOnMap)) != 0;
          _item.setShowLineOnMap(_tmpShowLineOnMap);
          final boolean _tmpIs_favorite;
          _tmpIs_favorite = (int) (_stmt.getLong(_columnIndexOfIsFavorite)) != 0;
          _item.setIs_favorite(_tmpIs_favorite);
          if (_stmt.isNull(_columnIndexOfFavoriteId)) {
            _item.setFavorite_id(null);
          } else {
            _item.setFavorite_id(_stmt.getText(_columnIndexOfFavoriteId));
          }
          if (_stmt.isNull(_columnIndexOfFavoriteOriginalId)) {
            _item.setFavorite_original_id(null);
          } else {
            _item.setFavorite_original_id(_stmt.getText(_columnIndexOfFavoriteOriginalId));
          }
          _result.add(_item);
        }
        // The list includes dirty and conflicted rows; only the deleted flag is filtered.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists rows whose ShowLineOnMap flag is set, regardless of any other flag.
  @Override
  public List<EntityLocations> getAllLocationsWithLinesOn() {
    // No is_deleted or ShowOnMap test is applied, so a row marked deleted or hidden from the map
    // still appears if its line flag is 1. updateShowLineOnMap is the method that sets this flag
    // per row.
    final String _sql = "SELECT * FROM locations WHERE ShowLineOnMap = 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfSymbol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symbol");
        final int _columnIndexOfPublic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "public");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final int _columnIndexOfContinent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _columnIndexOfCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfMainCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "main_category");
        final int _columnIndexOfTags = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tags");
        final int _columnIndexOfGround = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ground");
        final int _columnIndexOfCrowded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "crowded");
        final int _columnIndexOfBestTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "best_time");
        final int _columnIndexOfVehicle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicle");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfWebsite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "website");
        final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
        final int _columnIndexOfWarnings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "warnings");
        final int _columnIndexOfImage1Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image1_url");
        final int _columnIndexOfImage2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image2_url");
        final int _columnIndexOfYoutube = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "youtube");
        final int _columnIndexOfGrid1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid1");
        final int _columnIndexOfGrid2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid2");
        final int _columnIndexOfGrid3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid3");
        final int _columnIndexOfGrid4 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid4");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
        final int _columnIndexOfIsDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_dirty");
        final int _columnIndexOfPendingAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pending_action");
        final int _columnIndexOfHasConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "has_conflict");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfAltitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "altitude");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowOnMap");
        final int _columnIndexOfShowLineOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowLineOnMap");
        final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_favorite");
        final int _columnIndexOfFavoriteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_id");
        final int _columnIndexOfFavoriteOriginalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_original_id");
        // Empty when no row has the flag set, for example right after every row was switched off
        // through updateShowLineOnMap.
        final List<EntityLocations> _result = new ArrayList<EntityLocations>();
        while (_stmt.step()) {
          final EntityLocations _item;
          _item = new EntityLocations();
          _item.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _item.setTitle(null);
          } else {
            _item.setTitle(_stmt.getText(_columnIndexOfTitle));
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _item.setDescription(null);
          } else {
            _item.setDescription(_stmt.getText(_columnIndexOfDescription));
          }
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _item.setSymbol(null);
          } else {
            _item.setSymbol(_stmt.getText(_columnIndexOfSymbol));
          }
          final boolean _tmpPublic;
          _tmpPublic = (int) (_stmt.getLong(_columnIndexOfPublic)) != 0;
          _item.setPublic(_tmpPublic);
          final boolean _tmpApproved;
          _tmpApproved = (int) (_stmt.getLong(_columnIndexOfApproved)) != 0;
          _item.setApproved(_tmpApproved);
          if (_stmt.isNull(_columnIndexOfContinent)) {
            _item.setContinent(null);
          } else {
            _item.setContinent(_stmt.getText(_columnIndexOfContinent));
          }
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _item.setCountry(null);
          } else {
            _item.setCountry(_stmt.getText(_columnIndexOfCountry));
          }
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _item.setCategory(null);
          } else {
            _item.setCategory(_stmt.getText(_columnIndexOfCategory));
          }
          if (_stmt.isNull(_columnIndexOfMainCategory)) {
            _item.setMain_category(null);
          } else {
            _item.setMain_category(_stmt.getText(_columnIndexOfMainCategory));
          }
          if (_stmt.isNull(_columnIndexOfTags)) {
            _item.setTags(null);
          } else {
            _item.setTags(_stmt.getText(_columnIndexOfTags));
          }
          if (_stmt.isNull(_columnIndexOfGround)) {
            _item.setGround(null);
          } else {
            _item.setGround(_stmt.getText(_columnIndexOfGround));
          }
          if (_stmt.isNull(_columnIndexOfCrowded)) {
            _item.setCrowded(null);
          } else {
            _item.setCrowded(_stmt.getText(_columnIndexOfCrowded));
          }
          if (_stmt.isNull(_columnIndexOfBestTime)) {
            _item.setBest_time(null);
          } else {
            _item.setBest_time(_stmt.getText(_columnIndexOfBestTime));
          }
          if (_stmt.isNull(_columnIndexOfVehicle)) {
            _item.setVehicle(null);
          } else {
            _item.setVehicle(_stmt.getText(_columnIndexOfVehicle));
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.setAddress(null);
          } else {
            _item.setAddress(_stmt.getText(_columnIndexOfAddress));
          }
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _item.setWebsite(null);
          } else {
            _item.setWebsite(_stmt.getText(_columnIndexOfWebsite));
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _item.setPhone(null);
          } else {
            _item.setPhone(_stmt.getText(_columnIndexOfPhone));
          }
          if (_stmt.isNull(_columnIndexOfWarnings)) {
            _item.setWarnings(null);
          } else {
            _item.setWarnings(_stmt.getText(_columnIndexOfWarnings));
          }
          if (_stmt.isNull(_columnIndexOfImage1Url)) {
            _item.setImage1_url(null);
          } else {
            _item.setImage1_url(_stmt.getText(_columnIndexOfImage1Url));
          }
          if (_stmt.isNull(_columnIndexOfImage2Url)) {
            _item.setImage2_url(null);
          } else {
            _item.setImage2_url(_stmt.getText(_columnIndexOfImage2Url));
          }
          if (_stmt.isNull(_columnIndexOfYoutube)) {
            _item.setYoutube(null);
          } else {
            _item.setYoutube(_stmt.getText(_columnIndexOfYoutube));
          }
          if (_stmt.isNull(_columnIndexOfGrid1)) {
            _item.setGrid1(null);
          } else {
            _item.setGrid1(_stmt.getText(_columnIndexOfGrid1));
          }
          if (_stmt.isNull(_columnIndexOfGrid2)) {
            _item.setGrid2(null);
          } else {
            _item.setGrid2(_stmt.getText(_columnIndexOfGrid2));
          }
          if (_stmt.isNull(_columnIndexOfGrid3)) {
            _item.setGrid3(null);
          } else {
            _item.setGrid3(_stmt.getText(_columnIndexOfGrid3));
          }
          if (_stmt.isNull(_columnIndexOfGrid4)) {
            _item.setGrid4(null);
          } else {
            _item.setGrid4(_stmt.getText(_columnIndexOfGrid4));
          }
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.setServer_id(null);
          } else {
            _item.setServer_id(_stmt.getText(_columnIndexOfServerId));
          }
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          _tmpIs_deleted = (int) (_stmt.getLong(_columnIndexOfIsDeleted)) != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          _item.setDeleted_at(_stmt.getLong(_columnIndexOfDeletedAt));
          final boolean _tmpIs_dirty;
          _tmpIs_dirty = (int) (_stmt.getLong(_columnIndexOfIsDirty)) != 0;
          _item.setIs_dirty(_tmpIs_dirty);
          if (_stmt.isNull(_columnIndexOfPendingAction)) {
            _item.setPending_action(null);
          } else {
            _item.setPending_action(_stmt.getText(_columnIndexOfPendingAction));
          }
          final boolean _tmpHas_conflict;
          _tmpHas_conflict = (int) (_stmt.getLong(_columnIndexOfHasConflict)) != 0;
          _item.setHas_conflict(_tmpHas_conflict);
          _item.setLatitude(_stmt.getDouble(_columnIndexOfLatitude));
          _item.setLongitude(_stmt.getDouble(_columnIndexOfLongitude));
          _item.setAltitude(_stmt.getDouble(_columnIndexOfAltitude));
          final boolean _tmpShowOnMap;
          _tmpShowOnMap = (int) (_stmt.getLong(_columnIndexOfShowOnMap)) != 0;
          _item.setShowOnMap(_tmpShowOnMap);
          final boolean _tmpShowLineOnMap;
          // Always reads true here, since only rows with ShowLineOnMap = 1 are selected.
          _tmpShowLineOnMap = (int) (_stmt.getLong(_columnIndexOfShowLineOnMap)) != 0;
          _item.setShowLineOnMap(_tmpShowLineOnMap);
          final boolean _tmpIs_favorite;
          _tmpIs_favorite = (int) (_stmt.getLong(_columnIndexOfIsFavorite)) != 0;
          _item.setIs_favorite(_tmpIs_favorite);
          if (_stmt.isNull(_columnIndexOfFavoriteId)) {
            _item.setFavorite_id(null);
          } else {
            _item.setFavorite_id(_stmt.getText(_columnIndexOfFavoriteId));
          }
          if (_stmt.isNull(_columnIndexOfFavoriteOriginalId)) {
            _item.setFavorite_original_id(null);
          } else {
            _item.setFavorite_original_id(_stmt.getText(_columnIndexOfFavoriteOriginalId));
          }
          _result.add(_item);
        }
        // Order is unspecified; anything that joins these rows in sequence has to sort them first.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists favorite rows that are not marked deleted.
  @Override
  public List<EntityLocations> getAllFavoriteLocations() {
    // Both flags must match exactly: is_favorite = 1 and is_deleted = 0. A favorite marked deleted
    // is left out here, yet deleteAllFavorites would still remove it.
    final String _sql = "SELECT * FROM locations WHERE is_favorite = 1 AND is_deleted = 0";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfSymbol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symbol");
        final int _columnIndexOfPublic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "public");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final int _columnIndexOfContinent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _columnIndexOfCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfMainCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "main_category");
        final int _columnIndexOfTags = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tags");
        final int _columnIndexOfGround = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ground");
        final int _columnIndexOfCrowded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "crowded");
        final int _columnIndexOfBestTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "best_time");
        final int _columnIndexOfVehicle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicle");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfWebsite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "website");
        final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
        final int _columnIndexOfWarnings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "warnings");
        final int _columnIndexOfImage1Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image1_url");
        final int _columnIndexOfImage2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image2_url");
        final int _columnIndexOfYoutube = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "youtube");
        final int _columnIndexOfGrid1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid1");
        final int _columnIndexOfGrid2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid2");
        final int _columnIndexOfGrid3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid3");
        final int _columnIndexOfGrid4 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid4");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
        final int _columnIndexOfIsDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_dirty");
        final int _columnIndexOfPendingAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pending_action");
        final int _columnIndexOfHasConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "has_conflict");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfAltitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "altitude");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowOnMap");
        final int _columnIndexOfShowLineOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowLineOnMap");
        final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_favorite");
        final int _columnIndexOfFavoriteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_id");
        final int _columnIndexOfFavoriteOriginalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_original_id");
        // Empty when nothing is a favorite, for example after deleteAllFavorites or after
        // updateFavoriteStatus cleared the flag on every row.
        final List<EntityLocations> _result = new ArrayList<EntityLocations>();
        while (_stmt.step()) {
          final EntityLocations _item;
          _item = new EntityLocations();
          _item.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _item.setTitle(null);
          } else {
            _item.setTitle(_stmt.getText(_columnIndexOfTitle));
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _item.setDescription(null);
          } else {
            _item.setDescription(_stmt.getText(_columnIndexOfDescription));
          }
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _item.setSymbol(null);
          } else {
            _item.setSymbol(_stmt.getText(_columnIndexOfSymbol));
          }
          final boolean _tmpPublic;
          _tmpPublic = (int) (_stmt.getLong(_columnIndexOfPublic)) != 0;
          _item.setPublic(_tmpPublic);
          final boolean _tmpApproved;
          _tmpApproved = (int) (_stmt.getLong(_columnIndexOfApproved)) != 0;
          _item.setApproved(_tmpApproved);
          if (_stmt.isNull(_columnIndexOfContinent)) {
            _item.setContinent(null);
          } else {
            _item.setContinent(_stmt.getText(_columnIndexOfContinent));
          }
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _item.setCountry(null);
          } else {
            _item.setCountry(_stmt.getText(_columnIndexOfCountry));
          }
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _item.setCategory(null);
          } else {
            _item.setCategory(_stmt.getText(_columnIndexOfCategory));
          }
          if (_stmt.isNull(_columnIndexOfMainCategory)) {
            _item.setMain_category(null);
          } else {
            _item.setMain_category(_stmt.getText(_columnIndexOfMainCategory));
          }
          if (_stmt.isNull(_columnIndexOfTags)) {
            _item.setTags(null);
          } else {
            _item.setTags(_stmt.getText(_columnIndexOfTags));
          }
          if (_stmt.isNull(_columnIndexOfGround)) {
            _item.setGround(null);
          } else {
            _item.setGround(_stmt.getText(_columnIndexOfGround));
          }
          if (_stmt.isNull(_columnIndexOfCrowded)) {
            _item.setCrowded(null);
          } else {
            _item.setCrowded(_stmt.getText(_columnIndexOfCrowded));
          }
          if (_stmt.isNull(_columnIndexOfBestTime)) {
            _item.setBest_time(null);
          } else {
            _item.setBest_time(_stmt.getText(_columnIndexOfBestTime));
          }
          if (_stmt.isNull(_columnIndexOfVehicle)) {
            _item.setVehicle(null);
          } else {
            _item.setVehicle(_stmt.getText(_columnIndexOfVehicle));
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.setAddress(null);
          } else {
            _item.setAddress(_stmt.getText(_columnIndexOfAddress));
          }
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _item.setWebsite(null);
          } else {
            _item.setWebsite(_stmt.getText(_columnIndexOfWebsite));
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _item.setPhone(null);
          } else {
            _item.setPhone(_stmt.getText(_columnIndexOfPhone));
          }
          if (_stmt.isNull(_columnIndexOfWarnings)) {
            _item.setWarnings(null);
          } else {
            _item.setWarnings(_stmt.getText(_columnIndexOfWarnings));
          }
          if (_stmt.isNull(_columnIndexOfImage1Url)) {
            _item.setImage1_url(null);
          } else {
            _item.setImage1_url(_stmt.getText(_columnIndexOfImage1Url));
          }
          if (_stmt.isNull(_columnIndexOfImage2Url)) {
            _item.setImage2_url(null);
          } else {
            _item.setImage2_url(_stmt.getText(_columnIndexOfImage2Url));
          }
          if (_stmt.isNull(_columnIndexOfYoutube)) {
            _item.setYoutube(null);
          } else {
            _item.setYoutube(_stmt.getText(_columnIndexOfYoutube));
          }
          if (_stmt.isNull(_columnIndexOfGrid1)) {
            _item.setGrid1(null);
          } else {
            _item.setGrid1(_stmt.getText(_columnIndexOfGrid1));
          }
          if (_stmt.isNull(_columnIndexOfGrid2)) {
            _item.setGrid2(null);
          } else {
            _item.setGrid2(_stmt.getText(_columnIndexOfGrid2));
          }
          if (_stmt.isNull(_columnIndexOfGrid3)) {
            _item.setGrid3(null);
          } else {
            _item.setGrid3(_stmt.getText(_columnIndexOfGrid3));
          }
          if (_stmt.isNull(_columnIndexOfGrid4)) {
            _item.setGrid4(null);
          } else {
            _item.setGrid4(_stmt.getText(_columnIndexOfGrid4));
          }
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.setServer_id(null);
          } else {
            _item.setServer_id(_stmt.getText(_columnIndexOfServerId));
          }
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          _tmpIs_deleted = (int) (_stmt.getLong(_columnIndexOfIsDeleted)) != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          _item.setDeleted_at(_stmt.getLong(_columnIndexOfDeletedAt));
          final boolean _tmpIs_dirty;
          _tmpIs_dirty = (int) (_stmt.getLong(_columnIndexOfIsDirty)) != 0;
          _item.setIs_dirty(_tmpIs_dirty);
          if (_stmt.isNull(_columnIndexOfPendingAction)) {
            _item.setPending_action(null);
          } else {
            _item.setPending_action(_stmt.getText(_columnIndexOfPendingAction));
          }
          final boolean _tmpHas_conflict;
          _tmpHas_conflict = (int) (_stmt.getLong(_columnIndexOfHasConflict)) != 0;
          _item.setHas_conflict(_tmpHas_conflict);
          _item.setLatitude(_stmt.getDouble(_columnIndexOfLatitude));
          _item.setLongitude(_stmt.getDouble(_columnIndexOfLongitude));
          _item.setAltitude(_stmt.getDouble(_columnIndexOfAltitude));
          final boolean _tmpShowOnMap;
          _tmpShowOnMap = (int) (_stmt.getLong(_columnIndexOfShowOnMap)) != 0;
          _item.setShowOnMap(_tmpShowOnMap);
          final boolean _tmpShowLineOnMap;
          _tmpShowLineOnMap = (int) (_stmt.getLong(_columnIndexOfShowLineOnMap)) != 0;
          _item.setShowLineOnMap(_tmpShowLineOnMap);
          final boolean _tmpIs_favorite;
          // Always reads true here, given the is_favorite = 1 filter.
          _tmpIs_favorite = (int) (_stmt.getLong(_columnIndexOfIsFavorite)) != 0;
          _item.setIs_favorite(_tmpIs_favorite);
          // favorite_id and favorite_original_id may be null even on a favorite, since
          // updateFavoriteStatus accepts null for either.
          if (_stmt.isNull(_columnIndexOfFavoriteId)) {
            _item.setFavorite_id(null);
          } else {
            _item.setFavorite_id(_stmt.getText(_columnIndexOfFavoriteId));
          }
          if (_stmt.isNull(_columnIndexOfFavoriteOriginalId)) {
            _item.setFavorite_original_id(null);
          } else {
            _item.setFavorite_original_id(_stmt.getText(_columnIndexOfFavoriteOriginalId));
          }
          _result.add(_item);
        }
        // The result holds live favorites only; deleted ones stay in the table until a purge or
        // delete removes them.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Finds one row by its favorite_original_id, or returns null.
  @Override
  public EntityLocations getByFavoriteOriginalId(final String originalId) {
    // Like getByServerId, LIMIT 1 with no ORDER BY picks an arbitrary row when several share the
    // value, and = never matches NULL.
    final String _sql = "SELECT * FROM locations WHERE favorite_original_id = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null originalId is bound as SQL NULL and so matches no row; the method then returns
        // null even if rows with a NULL favorite_original_id exist.
        if (originalId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, originalId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfSymbol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symbol");
        final int _columnIndexOfPublic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "public");
        final int _columnIndexOfApproved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "approved");
        final int _columnIndexOfContinent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _columnIndexOfCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfMainCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "main_category");
        final int _columnIndexOfTags = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tags");
        final int _columnIndexOfGround = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ground");
        final int _columnIndexOfCrowded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "crowded");
        final int _columnIndexOfBestTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "best_time");
        final int _columnIndexOfVehicle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vehicle");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfWebsite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "website");
        final int _columnIndexOfPhone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phone");
        final int _columnIndexOfWarnings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "warnings");
        final int _columnIndexOfImage1Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image1_url");
        final int _columnIndexOfImage2Url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "image2_url");
        final int _columnIndexOfYoutube = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "youtube");
        final int _columnIndexOfGrid1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid1");
        final int _columnIndexOfGrid2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid2");
        final int _columnIndexOfGrid3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid3");
        final int _columnIndexOfGrid4 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid4");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
        final int _columnIndexOfIsDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_dirty");
        final int _columnIndexOfPendingAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pending_action");
        final int _columnIndexOfHasConflict = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "has_conflict");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfAltitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "altitude");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowOnMap");
        final int _columnIndexOfShowLineOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ShowLineOnMap");
        final int _columnIndexOfIsFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_favorite");
        final int _columnIndexOfFavoriteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_id");
        final int _columnIndexOfFavoriteOriginalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite_original_id");
        final EntityLocations _result;
        // One step reads the single allowed row.
        if (_stmt.step()) {
          _result = new EntityLocations();
          _result.id = _stmt.getLong(_columnIndexOfId);
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _result.setTitle(null);
          } else {
            _result.setTitle(_stmt.getText(_columnIndexOfTitle));
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _result.setDescription(null);
          } else {
            _result.setDescription(_stmt.getText(_columnIndexOfDescription));
          }
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _result.setSymbol(null);
          } else {
            _result.setSymbol(_stmt.getText(_columnIndexOfSymbol));
          }
          final boolean _tmpPublic;
          _tmpPublic = (int) (_stmt.getLong(_columnIndexOfPublic)) != 0;
          _result.setPublic(_tmpPublic);
          final boolean _tmpApproved;
          _tmpApproved = (int) (_stmt.getLong(_columnIndexOfApproved)) != 0;
          _result.setApproved(_tmpApproved);
          if (_stmt.isNull(_columnIndexOfContinent)) {
            _result.setContinent(null);
          } else {
            _result.setContinent(_stmt.getText(_columnIndexOfContinent));
          }
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _result.setCountry(null);
          } else {
            _result.setCountry(_stmt.getText(_columnIndexOfCountry));
          }
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _result.setCategory(null);
          } else {
            _result.setCategory(_stmt.getText(_columnIndexOfCategory));
          }
          if (_stmt.isNull(_columnIndexOfMainCategory)) {
            _result.setMain_category(null);
          } else {
            _result.setMain_category(_stmt.getText(_columnIndexOfMainCategory));
          }
          if (_stmt.isNull(_columnIndexOfTags)) {
            _result.setTags(null);
          } else {
            _result.setTags(_stmt.getText(_columnIndexOfTags));
          }
          if (_stmt.isNull(_columnIndexOfGround)) {
            _result.setGround(null);
          } else {
            _result.setGround(_stmt.getText(_columnIndexOfGround));
          }
          if (_stmt.isNull(_columnIndexOfCrowded)) {
            _result.setCrowded(null);
          } else {
            _result.setCrowded(_stmt.getText(_columnIndexOfCrowded));
          }
          if (_stmt.isNull(_columnIndexOfBestTime)) {
            _result.setBest_time(null);
          } else {
            _result.setBest_time(_stmt.getText(_columnIndexOfBestTime));
          }
          if (_stmt.isNull(_columnIndexOfVehicle)) {
            _result.setVehicle(null);
          } else {
            _result.setVehicle(_stmt.getText(_columnIndexOfVehicle));
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _result.setAddress(null);
          } else {
            _result.setAddress(_stmt.getText(_columnIndexOfAddress));
          }
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _result.setWebsite(null);
          } else {
            _result.setWebsite(_stmt.getText(_columnIndexOfWebsite));
          }
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _result.setPhone(null);
          } else {
            _result.setPhone(_stmt.getText(_columnIndexOfPhone));
          }
          if (_stmt.isNull(_columnIndexOfWarnings)) {
            _result.setWarnings(null);
          } else {
            _result.setWarnings(_stmt.getText(_columnIndexOfWarnings));
          }
          if (_stmt.isNull(_columnIndexOfImage1Url)) {
            _result.setImage1_url(null);
          } else {
            _result.setImage1_url(_stmt.getText(_columnIndexOfImage1Url));
          }
          if (_stmt.isNull(_columnIndexOfImage2Url)) {
            _result.setImage2_url(null);
          } else {
            _result.setImage2_url(_stmt.getText(_columnIndexOfImage2Url));
          }
          if (_stmt.isNull(_columnIndexOfYoutube)) {
            _result.setYoutube(null);
          } else {
            _result.setYoutube(_stmt.getText(_columnIndexOfYoutube));
          }
          if (_stmt.isNull(_columnIndexOfGrid1)) {
            _result.setGrid1(null);
          } else {
            _result.setGrid1(_stmt.getText(_columnIndexOfGrid1));
          }
          if (_stmt.isNull(_columnIndexOfGrid2)) {
            _result.setGrid2(null);
          } else {
            _result.setGrid2(_stmt.getText(_columnIndexOfGrid2));
          }
          if (_stmt.isNull(_columnIndexOfGrid3)) {
            _result.setGrid3(null);
          } else {
            _result.setGrid3(_stmt.getText(_columnIndexOfGrid3));
          }
          if (_stmt.isNull(_columnIndexOfGrid4)) {
            _result.setGrid4(null);
          } else {
            _result.setGrid4(_stmt.getText(_columnIndexOfGrid4));
          }
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _result.setServer_id(null);
          } else {
            _result.setServer_id(_stmt.getText(_columnIndexOfServerId));
          }
          _result.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _result.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _result.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          _tmpIs_deleted = (int) (_stmt.getLong(_columnIndexOfIsDeleted)) != 0;
          _result.setIs_deleted(_tmpIs_deleted);
          _result.setDeleted_at(_stmt.getLong(_columnIndexOfDeletedAt));
          final boolean _tmpIs_dirty;
          _tmpIs_dirty = (int) (_stmt.getLong(_columnIndexOfIsDirty)) != 0;
          _result.setIs_dirty(_tmpIs_dirty);
          if (_stmt.isNull(_columnIndexOfPendingAction)) {
            _result.setPending_action(null);
          } else {
            _result.setPending_action(_stmt.getText(_columnIndexOfPendingAction));
          }
          final boolean _tmpHas_conflict;
          _tmpHas_conflict = (int) (_stmt.getLong(_columnIndexOfHasConflict)) != 0;
          _result.setHas_conflict(_tmpHas_conflict);
          _result.setLatitude(_stmt.getDouble(_columnIndexOfLatitude));
          _result.setLongitude(_stmt.getDouble(_columnIndexOfLongitude));
          _result.setAltitude(_stmt.getDouble(_columnIndexOfAltitude));
          final boolean _tmpShowOnMap;
          _tmpShowOnMap = (int) (_stmt.getLong(_columnIndexOfShowOnMap)) != 0;
          _result.setShowOnMap(_tmpShowOnMap);
          final boolean _tmpShowLineOnMap;
          _tmpShowLineOnMap = (int) (_stmt.getLong(_columnIndexOfShowLineOnMap)) != 0;
          _result.setShowLineOnMap(_tmpShowLineOnMap);
          final boolean _tmpIs_favorite;
          _tmpIs_favorite = (int) (_stmt.getLong(_columnIndexOfIsFavorite)) != 0;
          _result.setIs_favorite(_tmpIs_favorite);
          if (_stmt.isNull(_columnIndexOfFavoriteId)) {
            _result.setFavorite_id(null);
          } else {
            _result.setFavorite_id(_stmt.getText(_columnIndexOfFavoriteId));
          }
          // This column is the one the query matched on, so for a found row it equals originalId
          // exactly.
          if (_stmt.isNull(_columnIndexOfFavoriteOriginalId)) {
            _result.setFavorite_original_id(null);
          } else {
            _result.setFavorite_original_id(_stmt.getText(_columnIndexOfFavoriteOriginalId));
          }
        } else {
          // No match gives null, which callers must check before using the entity.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes every row of the table, whatever its flags.
  @Override
  public void deleteAll() {
    // Deletes rows outright rather than setting is_deleted, so nothing remains for
    // getDeletedSyncedLocations or any sync query to find afterwards.
    final String _sql = "DELETE FROM locations";
    // The arguments false, true run the statement on a writable connection inside a transaction,
    // so a failure leaves the table as it was.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A single step executes the DELETE. The lambda returns null only because performBlocking
        // needs a value, and the method returns void.
        _stmt.step();
        return null;
      } finally {
        // Released in finally even if the delete throws.
        _stmt.close();
      }
    });
  }

  // Removes one row by local id, bypassing the is_deleted flag.
  @Override
  public void deleteById(final long id) {
    // An id that no row has deletes nothing and raises no error, since the result of step is not
    // checked.
    final String _sql = "DELETE FROM locations WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The id goes in as a long; 0 never matches a row written by insert, because nullif turns
        // 0 into a new id.
        _stmt.bindLong(_argIndex, id);
        // Runs the delete once; afterwards getById with this id returns null.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Hard-deletes rows that are marked deleted and no longer dirty.
  @Override
  public void purgeDeletedSynced() {
    // Same filter as getDeletedSyncedLocations. A row marked deleted but still dirty is kept, so
    // it remains available to getDirtyLocations.
    final String _sql = "DELETE FROM locations WHERE is_deleted = 1 AND is_dirty = 0";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets the dirty flag, the pending action and the local timestamp of one row in a single
  // statement, so all three change together.
  @Override
  public void markDirty(final long id, final boolean dirty, final String action,
      final long localUpdatedAt) {
    // Only three columns are touched; the row's data columns and server_id stay as they are. An
    // unknown id updates nothing.
    final String _sql = "UPDATE locations SET is_dirty = ?, pending_action = ?, local_updated_at = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The boolean is bound as 1 or 0, matching the is_dirty = 1 test in getDirtyLocations.
        // Passing false therefore removes the row from that list without the server fields that
        // markSynced would write.
        final int _tmp = dirty ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        // Each placeholder is numbered explicitly, so the bind order follows the SET list:
        // is_dirty, pending_action, local_updated_at, then the id in the WHERE clause.
        _argIndex = 2;
        // A null action is stored as SQL NULL, and a later read returns it as null rather than as
        // 'NONE'.
        if (action == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, action);
        }
        _argIndex = 3;
        // Stored as given, with no comparison against the current value; a smaller timestamp
        // overwrites a larger one.
        _stmt.bindLong(_argIndex, localUpdatedAt);
        _argIndex = 4;
        // The id is bound last because the WHERE placeholder comes after the three SET
        // placeholders.
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Records a completed sync for one row: stores the server id and both timestamps and clears the
  // dirty, pending and conflict markers in one statement.
  @Override
  public void markSynced(final long id, final String serverId, final long remoteUpdatedAt,
      final long lastSyncedAt) {
    // After this runs, the row has is_dirty 0, pending_action 'NONE' and has_conflict 0, so it
    // drops out of getDirtyLocations. If it is also marked deleted, it now qualifies for
    // purgeDeletedSynced. The literals are fixed in the SQL, so the caller cannot choose other
    // values here.
    final String _sql = "UPDATE locations SET server_id = ?, remote_updated_at = ?, last_synced_at = ?, is_dirty = 0, pending_action = 'NONE', has_conflict = 0 WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null serverId is stored as NULL, which keeps the row in getLocalOnlyLocations even
        // though it has just been marked as synced.
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverId);
        }
        _argIndex = 2;
        // remote_updated_at and last_synced_at take separate arguments, so they can differ.
        // Nothing here derives one from the other.
        _stmt.bindLong(_argIndex, remoteUpdatedAt);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, lastSyncedAt);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets or clears only the conflict flag of one row, leaving is_dirty and pending_action
  // untouched.
  @Override
  public void setConflict(final long id, final boolean hasConflict) {
    // markSynced also clears this flag, so a conflict set here lasts only until the next
    // markSynced for the row.
    final String _sql = "UPDATE locations SET has_conflict = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // true is stored as 1 and false as 0, the same encoding bind uses for has_conflict.
        final int _tmp = hasConflict ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Overwrites the title of one row. Like every update method below, it leaves is_dirty and
  // local_updated_at unchanged, so the change appears in getDirtyLocations only if the row was
  // already dirty or markDirty is called as well.
  @Override
  public void updateTitle(final long id, final String title) {
    // Only the title column changes; an id with no row makes this a no-op that raises no error.
    final String _sql = "UPDATE locations SET title=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Passing null clears the title to SQL NULL, which reads back as null.
        if (title == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, title);
        }
        _argIndex = 2;
        // The id is bound second, after the new value, matching the placeholder order in the SQL.
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Overwrites the description of one row and nothing else; null clears it.
  @Override
  public void updateDescription(final long id, final String description) {
    // A statement is prepared and closed on every call, so a burst of updates prepares the same
    // SQL repeatedly.
    final String _sql = "UPDATE locations SET description=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (description == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, description);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Overwrites the phone column of one row. The text is stored as given, with no format check.
  @Override
  public void updatePhone(final long id, final String phone) {
    // Returns nothing to show whether a row matched; a caller needing that must read the row back,
    // for example through getById.
    final String _sql = "UPDATE locations SET phone=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (phone == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, phone);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Overwrites category for one row. main_category is a separate column, changed only by
  // updateMainCategory or by insert.
  @Override
  public void updateCategory(final long id, final String category) {
    // Category is plain text, so no lookup table is checked and any string is accepted.
    final String _sql = "UPDATE locations SET category=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (category == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, category);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Overwrites main_category for one row, independently of category.
  @Override
  public void updateMainCategory(final long id, final String mainCategory) {
    // The two category columns are not kept consistent here; updating one leaves the other as it
    // was.
    final String _sql = "UPDATE locations SET main_category=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mainCategory == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mainCategory);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Overwrites the vehicle column of one row; the value is a single text field, so any list within
  // it is whatever format the caller builds.
  @Override
  public void updateVehicles(final long id, final String vehicle) {
    // Only vehicle changes. Null is stored as SQL NULL.
    final String _sql = "UPDATE locations SET vehicle=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (vehicle == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, vehicle);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Overwrites the ground column of one row with the given text or NULL.
  @Override
  public void updateGround(final long id, final String ground) {
    // As with the other single-field setters, no timestamp is updated, so local_updated_at still
    // holds its value from before this call.
    final String _sql = "UPDATE locations SET ground=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (ground == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, ground);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Overwrites the tags text of one row. The whole value is replaced, so adding one tag means
  // passing the full new text.
  @Override
  public void updateTags(final long id, final String tags) {
    // Tags are stored as one text value, so any separator inside it is whatever the caller chose;
    // this method does not split or check it.
    final String _sql = "UPDATE locations SET tags=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (tags == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, tags);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Overwrites the symbol text of one row.
  @Override
  public void updateSymbol(final long id, final String symbol) {
    // Null is stored as SQL NULL and reads back as null.
    final String _sql = "UPDATE locations SET symbol=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (symbol == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, symbol);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets or clears the ShowOnMap flag of one row.
  @Override
  public void updateShowOnMap(final long id, final boolean show) {
    // true is bound as 1 and false as 0. No query in this class filters on ShowOnMap, so the flag
    // only reaches callers through the entities the reads return.
    final String _sql = "UPDATE locations SET ShowOnMap=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = show ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets or clears the ShowLineOnMap flag of one row, which decides membership in
  // getAllLocationsWithLinesOn.
  @Override
  public void updateShowLineOnMap(final long id, final boolean show) {
    // Setting it to 1 adds the row to getAllLocationsWithLinesOn on the next call, even if the row
    // is marked deleted, because that query checks no other flag.
    final String _sql = "UPDATE locations SET ShowLineOnMap=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = show ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Changes only server_id, without the timestamp and flag resets that markSynced applies.
  @Override
  public void updateServerId(final long id, final String serverId) {
    // is_dirty, pending_action and has_conflict stay as they were, so a dirty row remains in
    // getDirtyLocations after its server id is set here.
    final String _sql = "UPDATE locations SET server_id=? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Null or a blank, "null" or "0" value puts the row back into getLocalOnlyLocations,
        // provided it is not marked deleted.
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Hard-deletes every row with the favorite flag set.
  @Override
  public void deleteAllFavorites() {
    // Deletes whole rows, not just the favorite flag. Favorites marked deleted are removed too,
    // although getAllFavoriteLocations does not list them. Clearing the flag while keeping the row
    // is what updateFavoriteStatus is for.
    final String _sql = "DELETE FROM locations WHERE is_favorite = 1";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Writes the favorite flag and both favorite ids of one row together in one statement.
  @Override
  public void updateFavoriteStatus(final long id, final boolean isFavorite,
      final String favoriteId, final String favoriteOriginalId) {
    // All three columns are overwritten on each call. Clearing a favorite with null ids also
    // blanks favorite_original_id, after which getByFavoriteOriginalId can no longer find the row.
    final String _sql = "UPDATE locations SET is_favorite = ?, favorite_id = ?, favorite_original_id = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = isFavorite ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        // favorite_id is bound at index 2 and may be null independently of the flag; no check ties
        // the two.
        if (favoriteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, favoriteId);
        }
        _argIndex = 3;
        // favorite_original_id at index 3 is the value getByFavoriteOriginalId matches on; a null
        // here makes that lookup unable to find the row.
        if (favoriteOriginalId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, favoriteOriginalId);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns an empty list because every column maps to a primitive or a String, so no type
  // converter is needed to read or write a location.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
