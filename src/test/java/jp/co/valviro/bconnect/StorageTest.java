/*
 * Exercises the app's stored-facility and token stores on their Room databases through the shared
 * singletons. For facilities it checks order numbers, the single latest-login mark, matching by
 * id, system use code and login URL, and that the store survives restartApp. For tokens it checks
 * lookup by facility key and system code, replacement of a token under the same key, and expiry.
 * Entities come from the facility and token helpers and are read back through
 * LoggedInFacilityLocalDataSource, TokenDataSource and TokenUseCase. The release test expects a
 * count of 0, so it needs no facilities stored when it runs.
 */
package jp.co.valviro.bconnect;

import org.junit.Test;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.TokenEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.TokenUseCase;
import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityLocalDataSource;
import jp.co.valviro.bconnect.architecture.repository.TokenDataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Room databases as the app uses them: stored facilities and the JWT token store. */
public class StorageTest extends AppTestBase {

    /**
     * Builds a facility that has not been stored yet, with name and system use code derived from
     * the id (id "2" gives code "code2"). Every one is marked latest, so the test can check that
     * the store leaves the mark on only one of them.
     */
    private static FacilityEntity facility(String id, String url) {
        FacilityEntity entity = new FacilityEntity();
        entity.setName("施設" + id);
        entity.setFacilityId(id);
        entity.setSystemUseCode("code" + id);
        entity.setLoginUrl(url);
        entity.setIsLatestLoggedIn(true);
        return entity;
    }

    /**
     * Linear search by facility id; a missing id gives null, and the caller's next getter then
     * throws NullPointerException.
     */
    private static FacilityEntity byId(List<FacilityEntity> all, String id) {
        for (FacilityEntity entity : all) {
            if (entity.getFacilityId().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    @Test
    public void facilitiesKeepOrderAndOneLatestMark() throws Exception {
        LoggedInFacilityLocalDataSource source = LoggedInFacilityLocalDataSource.getInstance();
        assertTrue(source.add(facility("1", "https://a.example/")));
        assertTrue(source.add(facility("2", "https://b.example/")));
        assertTrue(source.add(facility("3", "https://c.example/")));
        List<FacilityEntity> all = source.getAll();
        // Order numbers follow adding order from zero: the first of three gets 0 and the third
        // gets 2.
        assertEquals(0, byId(all, "1").getOrderNo());
        assertEquals(2, byId(all, "3").getOrderNo());
        // All three were added marked latest, yet after the adds only the last one added still
        // carries the mark.
        assertFalse(byId(all, "1").getIsLatestLoggedIn());
        assertTrue(byId(all, "3").getIsLatestLoggedIn());

        // The mark is moved by unique id, which the helper never sets, so it is the key the store
        // gave on add.
        assertTrue(source.setLatestLoggedInFacility(byId(all, "2").getUniqueId()));
        assertEquals("2", source.getLastLoggedInFacility().getFacilityId());

        // deleting the latest one moves the mark to the smallest order number
        assertTrue(source.delete(source.getLastLoggedInFacility()));
        // Facility 2 had order 1; once it is gone, 1 (order 0) and 3 (order 2) remain, so the mark
        // goes to 1 and the count falls to 2.
        assertEquals("1", source.getLastLoggedInFacility().getFacilityId());
        assertEquals(2, source.count());

        // the same facility: same id, system use code and login URL
        assertEquals(byId(source.getAll(), "3").getUniqueId(),
                source.getSameFacility(facility("3", "https://c.example/")).getUniqueId());
        // Same id and system use code but another login URL does not count as the same facility.
        assertNull(source.getSameFacility(facility("3", "https://other.example/")));

        // the store outlives the process
        restartApp();
        // getInstance is asked again rather than reusing source, so the count is read through
        // whatever instance exists after the restart.
        assertEquals(2, LoggedInFacilityLocalDataSource.getInstance().count());
    }

    @Test
    public void aReleasedFacilityStoreIsTakenAgainByTheNextUse() {
        // The count is taken through a fresh getInstance call straight after release, which shows
        // that call still gives a usable store.
        LoggedInFacilityLocalDataSource.getInstance().release();
        assertEquals(0, LoggedInFacilityLocalDataSource.getInstance().count());
    }

    /**
     * Every token built here shares the facility key, the system code and the combined key
     * (facility key then system code); only bearer text and expiry differ, so the tests can check
     * replacement under one key.
     */
    private static TokenEntity token(String bearer, long expiresAt) {
        TokenEntity entity = new TokenEntity();
        entity.setFacilityKeySystemCode("6077778888plat60");
        entity.setFacilityKey("6077778888");
        entity.setSystemCode("plat60");
        entity.setBearerToken(bearer);
        entity.setTokenExpiresIn(new Date(expiresAt));
        return entity;
    }

    @Test
    public void aStoredTokenIsReturnedUntilItExpires() throws Exception {
        TokenUseCase tokens = TokenUseCase.getInstance();
        // Nothing is stored for this pair yet, so the lookup gives null.
        assertNull(tokens.getToken("6077778888", "plat60"));
        tokens.add(token("first", System.currentTimeMillis() + 60000));
        assertEquals("first", tokens.getToken("6077778888", "plat60"));
        // The lookup needs both the facility key and the system code to match.
        assertNull(tokens.getToken("6077778888", "other"));

        // a second login replaces the token of the same facility
        tokens.add(token("second", System.currentTimeMillis() + 60000));
        assertEquals("second", tokens.getToken("6077778888", "plat60"));

        // This token expired a second ago and has replaced "second", so no live token is left
        // under the key and the lookup gives null.
        tokens.add(token("expired", System.currentTimeMillis() - 1000));
        assertNull(tokens.getToken("6077778888", "plat60"));
    }

    @Test
    public void aTokenStoredAgainUnderTheSameKeyReplacesTheStoredOne() throws Exception {
        TokenDataSource store = TokenDataSource.getInstance();
        // Two adds through the data source and one list add through the use case, all under the
        // same key, leave one row holding the last token.
        assertTrue(store.add(token("first", System.currentTimeMillis() + 60000)));
        assertTrue(store.add(token("second", System.currentTimeMillis() + 60000)));
        assertTrue(TokenUseCase.getInstance().add(Collections.singletonList(token("third", System.currentTimeMillis() + 60000))));
        assertEquals(1, store.getAll().size());
        assertEquals("third", TokenUseCase.getInstance().getToken("6077778888", "plat60"));
    }
}
