package com.fentador.qcdzhapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fentador.qcdzhapp.bean.Constant;
import com.fentador.qcdzhapp.utils.SystemUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;

import server.StubServer;

/**
 * Base of the app's tests: the replacement server runs in-process on a free loopback port
 * and the app's serverUrl setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        externalStorage();
        server = StubServer.start(0);
    }

    /**
     * One lower-case external storage for every test: Constant.SDPATH is read once, and
     * PdfSignPreviewActivity lower-cases the downloaded file's path (device paths are lower case).
     */
    private static void externalStorage() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/tmp/qcdzh-sd"));
        new File(Constant.SDPATH).mkdirs();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() throws Exception {
        externalStorage();
        SystemUtil.setSharedString("serverUrl", server.url());
        // a test that ended right after a bound click leaves ButterKnife's click guard shut: open it
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    /** Runs the main looper until the condition holds (answers from background threads arrive there). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
