package com.zenlatia;

import android.os.Environment;
import com.squareup.picasso.Picasso;
import com.zenlatia.stubs.StubServers;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the tests that start the app: the stand-in servers run once per JVM, each test begins
 * as a fresh install (the files that the app keeps under /data/data/<package>), and Picasso's
 * singleton, which MainApp.onCreate sets once per process on a device, is cleared after each test
 * because Robolectric creates the application again for every test in the same class loader.
 */
public abstract class AppTest {
    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    @Before
    public void freshInstall() {
        deleteAppData();
    }

    /** The stand-in servers keep their state in memory only: a device id from an earlier run is unknown to them. */
    static void deleteAppData() {
        delete(new File(Environment.getDataDirectory(), "data/" + Api.customBaseUrl));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    @After
    public void clearPicasso() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
