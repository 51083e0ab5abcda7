package jp.co.valviro.bconnect;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.function.BooleanSupplier;

import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.domain.ResourceManager;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.*;
import jp.co.valviro.bconnect.architecture.repository.DiagnosisFacilityDataSource;
import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityLocalDataSource;
import jp.co.valviro.bconnect.architecture.repository.TokenDataSource;
import jp.co.valviro.bconnect.architecture.repository.db.dao.LoggedInFacilityDatabase;
import jp.co.valviro.bconnect.architecture.repository.db.dao.TokenDatabase;
import jp.co.valviro.bconnect.data.config.ResponseGetApi;
import jp.co.valviro.bconnect.fcm.BConnectFirebaseMessagingService;
import jp.co.valviro.bconnect.network.request.vish.CertificationPasswordApiAdapter;
import jp.co.valviro.bconnect.stub.StubServer;
import jp.co.valviro.bconnect.utils.FirebaseUtil;
import jp.co.valviro.bconnect.utils.SPrefUtils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a fresh install: the app's singletons cleared, the stand-in server started and the
 * app's settings (config URL, bus URLs, JWT key) pointed at it, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.PendingResultShadow.class)
public abstract class AppTestBase {
    /** Robolectric leaves Activity.createPendingResult null; here a result sent through it reaches the activity as the system delivers it. */
    @Implements(Activity.class)
    public static class PendingResultShadow extends ShadowActivity {
        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            String action = "result." + requestCode + "." + System.identityHashCode(realActivity);
            realActivity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    realActivity.unregisterReceiver(this);
                    ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "dispatchActivityResult",
                            ClassParameter.from(String.class, null), ClassParameter.from(int.class, requestCode),
                            ClassParameter.from(int.class, getResultCode()), ClassParameter.from(Intent.class, data),
                            ClassParameter.from(String.class, "test"));
                }
            }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            return PendingIntent.getBroadcast(realActivity, requestCode, new Intent(action), PendingIntent.FLAG_IMMUTABLE | flags);
        }
    }

    protected static final String KEY_ID = "test-key";
    private static KeyPair sKeyPair;
    protected StubServer server;
    private static final java.util.List<ActivityController<? extends Activity>> sStarted = new java.util.ArrayList<>();

    @Before
    public void startServer() throws Exception {
        restartApp();
        server = startStandIn(new File("stubs/stub-data.json"));
    }

    /** Clears what the app keeps in memory (its singletons), as a restart of its process does. */
    public static void restartApp() throws Exception {
        for (Class<?> c : new Class<?>[]{ConfigUseCase.class, BusCatchCommonUseCase.class, BusCatchAuthUseCase.class,
                DeviceTokenRemoveUseCase.class, DeviceTokenRegisterUseCase.class, FacilityInfoUseCase.class,
                DiagnosisUseCase.class, FacilityRegisterUseCase.class, FirebaseEventUseCase.class,
                FacilityNameUpdateUseCase.class, TokenUseCase.class, DiagnosisFacilityUseCase.class,
                TokenDataSource.class, DiagnosisFacilityDataSource.class, LoggedInFacilityLocalDataSource.class,
                LoggedInFacilityDatabase.class, TokenDatabase.class, ResourceManager.class, FirebaseUtil.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && (f.getType() == c || f.getName().equals("sDatabase"))) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field tokenSource = TokenUseCase.class.getDeclaredField("dataSource");
        tokenSource.setAccessible(true);
        tokenSource.set(null, TokenDataSource.getInstance());
        GlobalVar.apis = new ResponseGetApi();
        Field notificationDialog = BConnectApplication.class.getDeclaredField("sIsShowNotificationCheckDialog");
        notificationDialog.setAccessible(true);
        notificationDialog.set(null, false);
        Field fcmToken = BConnectFirebaseMessagingService.class.getDeclaredField("mToken");
        fcmToken.setAccessible(true);
        fcmToken.set(null, null);
        Field eventBus = EventBus.class.getDeclaredField("defaultInstance");
        eventBus.setAccessible(true);
        eventBus.set(null, null);
        ConfigUseCase.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    /** Starts the stand-in and points the app at it, as the start command does. */
    public static StubServer startStandIn(File data) throws Exception {
        StubServer server = StubServer.start(data);
        pointAppAt(server);
        return server;
    }

    /** Starts the stand-in again on a copy of its data file in which one text is replaced. */
    protected void restartStandInWith(String text, String replacement) throws Exception {
        server.stop();
        File data = File.createTempFile("stub-data", ".json");
        data.deleteOnExit();
        Files.writeString(data.toPath(), Files.readString(Paths.get("stubs/stub-data.json")).replace(text, replacement));
        server = startStandIn(data);
    }

    /** The app's settings for its servers, set at each start of its process. */
    public static void pointAppAt(StubServer server) throws Exception {
        String base = server.baseUrl();
        ConfigUseCase.mUrl = base + "config/";
        BusCatchCommonUseCase.mBusLocationUrl = base + "bus/";
        BusCatchCommonUseCase.mStagingBusLocationUrl = base + "bus/";
        BusCatchCommonUseCase.mContactAppUrl = base + "bus/";
        BusCatchCommonUseCase.mStagingContactAppUrl = base + "bus/";
        BusCatchCommonUseCase.mPublicBusUrl = base + "public_bus/";
        String[] trustStore = server.trustStore(); // the stand-in's https certificate, as a device trusts its servers
        System.setProperty("javax.net.ssl.trustStore", trustStore[0]);
        System.setProperty("javax.net.ssl.trustStorePassword", trustStore[1]);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        if (sKeyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            sKeyPair = generator.generateKeyPair();
        }
        BusCatchAuthUseCase.mPrivateKey = Base64.encodeToString(sKeyPair.getPrivate().getEncoded(), Base64.NO_WRAP);
        BusCatchAuthUseCase.mKeyId = KEY_ID;
        server.addJwtKey(KEY_ID, sKeyPair.getPublic());
        // hashed passwords are compared with the hash the app's own code makes
        Method hash = CertificationPasswordApiAdapter.class.getDeclaredMethod("getHash", String.class);
        hash.setAccessible(true);
        server.setPasswordHasher(password -> {
            try {
                return (String) hash.invoke(null, password);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @After
    public void stopServer() {
        // the activities a test started end with it (their timers would poll the next test's server)
        for (ActivityController<? extends Activity> controller : sStarted) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // destroyed by the test itself
            }
        }
        sStarted.clear();
        server.stop();
    }

    /** The tutorial already seen, as after a first start. */
    public static void tutorialSeen() {
        SPrefUtils.getEditor().putBoolean("SKEY_IS_TUTORIAL_ALREADY_SHOWN", true).commit();
    }

    /** A facility as its registration (another job) leaves it in the app's store. */
    public static void store(StubServer server, String key, String code, String name, boolean latest, boolean tokenSent) {
        FacilityEntity f = new FacilityEntity();
        f.setFacilityId(key);
        f.setSystemUseCode(code);
        f.setName(name);
        f.setLoginUrl(server.httpsBaseUrl() + "pages/" + key + "?system_code=" + code);
        f.setIsLatestLoggedIn(latest);
        f.setIsTokenRegistered(tokenSent);
        LoggedInFacilityLocalDataSource.getInstance().add(f);
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Starts the app from its launcher intent, as a device does. */
    public static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.co.valviro.bconnect");
        return start(intent);
    }

    /** Opens a link as a browser does: an implicit VIEW intent that the package manager resolves. */
    public static Activity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo app = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (app == null) {
            throw new IllegalStateException("no activity opens " + link);
        }
        return start(intent.setClassName(app.activityInfo.packageName, app.activityInfo.name));
    }

    /** The device has Play services, as a user's phone does. */
    public static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /** Starts the activity the intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            sStarted.add(controller);
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the activity to start another one, then starts that one as the system would. */
    public static Activity follow(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    /** The first view of the given type in a view tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The visible texts of a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collectTexts(view, sb);
        return sb.toString();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
