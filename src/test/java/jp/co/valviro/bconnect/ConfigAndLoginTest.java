/*
 * Exercises the config fetch and the JWT facility login through the use-case singletons against
 * the `server` object from AppTestBase, using its request counts to show when a call was answered
 * from stored data. The config test fetches, restarts the app, fetches again without a new
 * request, then back-dates the stored expiry and fails the path to see the failure recorded as NG.
 * Every login test calls requestGetApi before logging in. The login tests then check the token
 * store, two concurrent logins of one facility, and refusal once the static signing key is
 * replaced.
 */
package jp.co.valviro.bconnect;

import android.preference.PreferenceManager;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchAuthUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.architecture.domain.usecase.TokenUseCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** api.json from the config server, cached for get_interval; the JWT login of is_jwt facilities. */
public class ConfigAndLoginTest extends AppTestBase {

    /**
     * Reads the name of the api entry GlobalVar holds for a facility key; it is the value compared
     * before and after the restart.
     */
    private static String apiName(String facilityKey) {
        return GlobalVar.getInstance().getApiInfo(facilityKey).getName();
    }

    @Test
    public void apiInfoIsCachedAndRestoredAfterARestart() throws Exception {
        assertTrue(ConfigUseCase.getInstance().requestGetApi());
        String name = apiName("6077778888");
        assertNotNull(name);
        // One request so far; the same count after the restart is what shows that the second fetch
        // made no request.
        assertEquals(1, server.requestCount("config/api.json"));

        // The second fetch comes after both the restart and pointAppAt, and the count below is
        // read from the same `server` object, so a count of 1 still means no new request.
        restartApp();
        pointAppAt(server);
        assertTrue(ConfigUseCase.getInstance().requestGetApi());
        assertEquals(1, server.requestCount("config/api.json"));
        assertEquals(name, apiName("6077778888"));

        // once get_interval has passed it is fetched again; a failed fetch is reported
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("api_expiration", System.currentTimeMillis() / 1000 - 1).commit();
        // The expiry written above is in epoch seconds (millis / 1000) and one second in the past,
        // so the next call must fetch; with the path failed, that fetch returns false and the
        // last-state key reads NG.
        server.failPath("config/api.json");
        assertFalse(ConfigUseCase.getInstance().requestGetApi());
        assertEquals("NG", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("getApiLastState", ""));
    }

    @Test
    public void anIntervalThatIsNoNumberIsReportedAndDoesNotStopTheApp() throws Exception {
        // A copy-on-write list, because the handler runs on whichever thread throws while the
        // assertion reads the list on the test thread.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The previous default handler is kept so the finally block can put it back for the tests
        // that follow.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e)); // as a device ends the app
        try {
            // Restarts with the config's get_interval text changed from 3600 to an empty string,
            // which does not parse as a number.
            restartStandInWith("\"get_interval\": \"3600\"", "\"get_interval\": \"\"");
            assertFalse(ConfigUseCase.getInstance().requestGetApi());
            assertEquals("NG", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getString("getApiLastState", ""));
            // Half a second gives any background thread that would throw the time to reach the
            // handler before the list is checked for being empty.
            Thread.sleep(500);
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void jwtLoginIsStoredAndReused() {
        ConfigUseCase.getInstance().requestGetApi();
        // The first login must reach the server; its token is then expected from TokenUseCase and
        // as the answer to a second login, which makes no request, as the count of one shows.
        String token = BusCatchAuthUseCase.getInstance().requestAuthLogin("6077778888", "plat60");
        assertNotNull(token);
        assertEquals(token, TokenUseCase.getInstance().getToken("6077778888", "plat60"));
        assertEquals(token, BusCatchAuthUseCase.getInstance().requestAuthLogin("6077778888", "plat60"));
        assertEquals(1, server.requestCount("auth_login"));
    }

    @Test
    public void aFailedLoginGivesNoTokenWhileAnotherFacilityTakesItsOwn() throws Exception {
        ConfigUseCase.getInstance().requestGetApi();
        String plat = BusCatchAuthUseCase.getInstance().requestAuthLogin("6077778888", "plat60");
        // The plat60 login above already made one auth_login request, so waiting for a count of 2
        // means the other-code login is now held at the server.
        server.holdPath("auth_login");
        FutureTask<String> failing = new FutureTask<>(() -> BusCatchAuthUseCase.getInstance().requestAuthLogin("6077778888", "other"));
        new Thread(failing).start();
        waitUntil(() -> server.requestCount("auth_login") == 2);
        FutureTask<String> cached = new FutureTask<>(() -> BusCatchAuthUseCase.getInstance().requestAuthLogin("6077778888", "plat60"));
        Thread second = new Thread(cached);
        second.start();
        // The cached plat60 login either returns at once or its thread blocks behind the login in
        // flight; the test goes on in either case.
        waitUntil(() -> cached.isDone() || second.getState() == Thread.State.BLOCKED);
        // The path is failed before the release, so the held other-code login gets a failure and
        // yields null, while plat60 still returns its earlier token.
        server.failPath("auth_login");
        server.release();
        assertNull(failing.get(10, TimeUnit.SECONDS));
        assertEquals(plat, cached.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aJwtSignedWithAnUnknownKeyIsRefused() throws Exception {
        // A new P-256 key pair; after the config fetch, its PKCS#8 private key in Base64 replaces
        // the static mPrivateKey, and the login that follows must give no token and store none.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ConfigUseCase.getInstance().requestGetApi();
        BusCatchAuthUseCase.mPrivateKey = Base64.encodeToString(generator.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP);
        assertNull(BusCatchAuthUseCase.getInstance().requestAuthLogin("6077778888", "plat60"));
        assertNull(TokenUseCase.getInstance().getToken("6077778888", "plat60"));
    }
}
