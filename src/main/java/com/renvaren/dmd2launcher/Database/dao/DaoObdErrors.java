package com.renvaren.dmd2launcher.Database.dao;

import com.renvaren.dmd2launcher.Database.entity.EntityObdErrors;

import java.util.List;

/**
 * The trouble codes the rider chose to ignore.
 */
public interface DaoObdErrors {

    void insert(EntityObdErrors error);

    void deleteByError(String error);

    List<EntityObdErrors> getAllErrors();
}
