/*
 * Hands out the logged-in facility data source through the ILoggedInFacilityDataSource interface,
 * so callers pick the mock or the local implementation by which method they call, each obtained
 * from that class's getInstance().
 */
package jp.co.valviro.bconnect.architecture.di;

import jp.co.valviro.bconnect.architecture.repository.ILoggedInFacilityDataSource;
import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityLocalDataSource;
import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityRepositoryMock;

/**
 * 施設ログイン／ログアウト処理・情報取得・
 * FacilityRepository　相関図への依存性の注入のクラス
 */
public class FacilityDependencyInjector {

    /**
     * 施設ログイン／ログアウト処理・情報取得・
     * FacilityRepository　相関図のモックを返します
     */
    public static ILoggedInFacilityDataSource provideMockFacilityDataSource() {
        return LoggedInFacilityRepositoryMock.getInstance();
    }

    public static ILoggedInFacilityDataSource provideFacilityDataSource() {
        return LoggedInFacilityLocalDataSource.getInstance();
    }
}
