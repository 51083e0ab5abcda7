/*
 * Provides one lazily built Room database holding the token table, through which callers reach the
 * token DAO.
 */
package jp.co.valviro.bconnect.architecture.repository.db.dao;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.domain.entity.TokenEntity;

/**
 * Tokenデータベース
 */
@Database(entities = {TokenEntity.class}, version = 1)
public abstract class TokenDatabase extends RoomDatabase {
    /** データベース名 */
    private static final String DB_NAME = "TokenDatabase.db";

    /** 最後に生成したインスタンスの保持 */
    private static TokenDatabase sDatabase;

    /**
     * @return TokenDatabaseのインスタンス
     */
    public static TokenDatabase getInstance(){
        // The database is built only on the first call and needs the application context to be
        // available by then; allowMainThreadQueries lets DAO calls run on the main thread instead
        // of Room throwing there.
        if(sDatabase == null){
            sDatabase = Room.databaseBuilder(BConnectApplication.getContext(),
                                                        TokenDatabase.class,
                                                        DB_NAME)
                                        .allowMainThreadQueries()
                                        .build();
        }

        return sDatabase;
    }

    /**
     * TokenのDaoを生成する
     * @return　TokenのDao
     */
    public abstract TokenDao getTokenDao();
}
