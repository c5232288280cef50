/*
 * Tests call settle to wait out background work, and restart before each launch. settle runs four
 * rounds, each draining the two worker threads and then idling the main looper, so work that one
 * queues on another within a few hops also runs. restart settles first, so nothing queued uses old
 * state. It then overwrites each singleton's instance fields with those of a newly built one and
 * sets the static SdkMode.pluginMode back to false.
 */
package testsupport;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ad.plugin.AdInitHelper;
import app.ads.AdManager;
import com.vivo.adloadsdk.LightApp;
import com.vivo.adloadsdk.manager.PluginExecutor;
import com.vivo.adloadsdk.manager.PluginManager;
import com.vivo.mobilead.utils.AdLibWorkerThread;
import com.vivoad.SdkReporter;
import com.vivoad.SdkMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.robolectric.util.ReflectionHelpers;

/** What a test needs of the app's process: its threads brought to rest, and its singletons as a new process has them. */
public final class AppProcess {
    private AppProcess() {
    }

    /** Lets the worker threads and the main looper run until nothing is left to do. */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            drain(AdLibWorkerThread::runSingleThread);
            drain(PluginExecutor::execute);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The app's singletons, fresh as in a new process (Robolectric gives each test a new application). */
    public static void restart() {
        settle();
        for (Object singleton : new Object[]{AdInitHelper.getSharedInstance(), PluginManager.getInstance(),
                LightApp.getInstance(), AdManager.INSTANCE, SdkReporter.getInstance()}) {
            renew(singleton);
        }
        // pluginMode is static, which renew leaves untouched, so it is reset here by hand.
        ReflectionHelpers.setStaticField(SdkMode.class, "pluginMode", false);
    }

    /**
     * Queues a countdown behind everything already on that thread and waits up to ten seconds for
     * it. This relies on the thread running its tasks in order; a timeout fails the assertion.
     */
    private static void drain(Consumer<Runnable> thread) {
        CountDownLatch done = new CountDownLatch(1);
        thread.accept(done::countDown);
        try {
            assertTrue(done.await(10, SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The singleton object itself is kept, so references held elsewhere see the reset too. This
     * needs a no-argument constructor of any visibility, runs that constructor with its side
     * effects, and leaves static fields as they are.
     */
    private static void renew(Object singleton) {
        try {
            Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object fresh = constructor.newInstance();
            for (Field field : singleton.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(singleton, field.get(fresh));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
