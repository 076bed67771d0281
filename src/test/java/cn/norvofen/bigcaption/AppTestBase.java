package cn.norvofen.bigcaption;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.manager.SysDatManager;
import cn.norvofen.bigcaption.utils.AppPreferences;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * Runs each test against the stand-in server on a free loopback port. The app reaches it through
 * the setting bigcaption.server. The app's singletons that cache the previous test's context and
 * session are dropped before each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static {
        try {
            int port = StandInServer.start(0);
            System.setProperty("bigcaption.server", "http://127.0.0.1:" + port + "/");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void freshProcess() throws Exception {
        androidRetrofit();
        StandInServer.reset();
        clearStatic(AppPreferences.class, "instance");
        clearStatic(AccountManager.class, "instance");
        clearStatic(SysDatManager.class, "instance");
        AccountManager.getInstance();
        NorvoFenApiClient.getInstance().refresh();
    }

    /**
     * Retrofit calls callbacks on the main thread only when it sees Android, which it tells by the
     * VM name; under the JVM it would call them on OkHttp's threads.
     */
    private static void androidRetrofit() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, letting network and worker threads finish;
     * the looper's clock moves on 50 ms a round, so delayed messages come due.
     */
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    /** As waitFor(condition), with a given limit (an ffmpeg run needs more). */
    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Grants the storage permissions the app asks for, as a user who allowed them. */
    protected static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Also held across tests: the permission helper and Glide keep the previous test's application
     * (they would ask and check there), FileProvider keeps the previous test's folders, and
     * EventBus and LocalBroadcastManager keep the previous tests' screens as subscribers and
     * receivers (an event or an upload's broadcast would reach them).
     */
    @Before
    public void freshContextCaches() throws Exception {
        clearStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance");
        clearStatic(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
        clearStatic(cn.norvofen.bigcaption.permission.PermissionDelegate.class, "instance");
        com.bumptech.glide.Glide.tearDown();
        Field fileRoots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((java.util.Map<?, ?>) fileRoots.get(null)).clear();
    }
}
