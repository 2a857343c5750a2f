package com.renvaren.dmd2_downloader.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoFileDownload {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EntityFileDownload file);

    @Query("SELECT * FROM file_download")
    List<EntityFileDownload> getAllFiles();

    @Query("SELECT * FROM file_download WHERE url = :url")
    List<EntityFileDownload> getFileByURL(String url);

    @Query("DELETE FROM file_download WHERE url = :url")
    void deleteByUrl(String url);
}
