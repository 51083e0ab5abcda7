/*
 * Room database holding only the facility table, created lazily as one static instance from the
 * application context and reached through getInstance.
 */
package jp.co.valviro.bconnect.architecture.repository.db.dao;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;

@Database(entities = {FacilityEntity.class}, version = 1)
public abstract class LoggedInFacilityDatabase extends RoomDatabase
{
    private static final String DB_NAME = "LoggedInDatabase.db";

    private static LoggedInFacilityDatabase sDatabase;

    public abstract LoggedInFacilityDao getLoggedInFacilityDao();

    public static LoggedInFacilityDatabase getInstance()
    {
        if (sDatabase == null)
        {
            // allowMainThreadQueries lets DAO calls run on the UI thread, which Room otherwise
            // rejects with an exception.
            sDatabase = Room.databaseBuilder(BConnectApplication.getContext(), LoggedInFacilityDatabase.class, DB_NAME)
                    .allowMainThreadQueries()
                    .build();
        }

        return sDatabase;
    }
}
