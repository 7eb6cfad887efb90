/*
 * Drives FileWXModule's JS methods under Robolectric, with QbSdk and TbsReaderView shadowed so
 * that a core counts as installed only once a non-empty file has been copied in. setUp creates the
 * module the way the runtime does, and each test reads the numeric "code" of the JSONObject
 * answers sent to an Answers callback. The queue lets the test thread wait for answers that
 * polling threads send later. Viewer launches are read back from the shadow application's list of
 * started activities.
 */
package com.ellelia.fun_officeviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsReaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import x5stub.ShadowTbsReaderView;

@RunWith(RobolectricTestRunner.class)
public class FileWXModuleTest {
    private Application app;
    private FileWXModule module;

    /**
     * Writes the text to a cache file and returns its path; empty text gives a zero-length file,
     * which the shadowed install treats as a broken core.
     */
    private String file(String name, String content) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file.getPath();
    }

    /** A JS function: keeps each answer it is given. */
    private static class Answers implements JSCallback {
        /**
         * Unbounded and blocking, so answers sent from the module's polling threads can be awaited
         * from the test thread.
         */
        final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            // A non-JSONObject answer throws ClassCastException in the thread that answered, not
            // in the test.
            queue.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            queue.add((JSONObject) data);
        }

        int next() throws InterruptedException {
            // A null from poll means five seconds passed without an answer, which fails the test.
            JSONObject result = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no answer", result);
            return result.getIntValue("code");
        }

        /** The first answer that is not a 501 progress report. */
        int afterPolling(int seconds) throws InterruptedException {
            JSONObject result;
            // The wait restarts after every 501, so seconds limits the gap between answers, not
            // the total time.
            do {
                result = queue.poll(seconds, TimeUnit.SECONDS);
                assertNotNull("no answer", result);
            } while (result.getIntValue("code") == 501);
            return result.getIntValue("code");
        }
    }

    /** Starts the app as the runtime does, and creates the registered module for an Activity page. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must run before getRegisteredModules, whose map is empty until the hook registers a
        // module; iterator().next() would then throw NoSuchElementException.
        new FileWXModule_AppProxy().onCreate(app);
        module = (FileWXModule) WXSDKEngine.getRegisteredModules().values()
                .iterator().next().getDeclaredConstructor().newInstance();
        // Both fields share one page backed by a set-up Activity; the 500 test swaps only
        // mUniSDKInstance for an Application-backed page.
        module.mWXSDKInstance = module.mUniSDKInstance =
                new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Returns only the first answer's code; any later answers stay unread.
     */
    private int openfile(String path) throws InterruptedException {
        Answers answers = new Answers();
        module.openfile(path, answers);
        return answers.next();
    }

    private int installLocalTbs(String path) throws InterruptedException {
        Answers answers = new Answers();
        module.installLocalTbs(path, answers);
        return answers.next();
    }

    /**
     * Each call takes one recorded start from the shadow application, so two calls need two
     * launches.
     */
    private Intent nextViewer() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no viewer started", intent);
        assertEquals(FileDisplayActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void openfileWithoutActivityPageAnswers500() throws Exception {
        // The page's context is the Application, not an Activity, and the module answers 500.
        module.mUniSDKInstance = new WXSDKInstance(app);
        assertEquals(500, openfile("/sdcard/a.docx"));
    }

    @Test
    public void openfileAnswers11ForExtensionX5CantOpen() throws Exception {
        assertEquals(11, openfile("/sdcard/a.xyz"));
        // A path with no dot before the type is refused with 11 as well.
        assertEquals(11, openfile("/sdcard/docx"));
    }

    @Test
    public void openfileShowsDocumentInViewerWhenCoreLoads() throws Exception {
        // The core is installed before the call, so openfile answers 0 straight away with no 501
        // polling.
        QbSdk.installLocalTbsCore(app, 0, file("core.tbs", "core"));
        assertEquals(0, openfile("/sdcard/a.docx"));

        FileDisplayActivity viewer = Robolectric.buildActivity(FileDisplayActivity.class, nextViewer()).setup().get();
        assertFalse(viewer.isFinishing());
        ViewGroup content = viewer.findViewById(android.R.id.content);
        // The content view's first child is the TbsReaderView; Shadow.extract reaches its shadow
        // to read the Bundle given to openFile.
        Bundle opened = ((ShadowTbsReaderView) Shadow.extract(content.getChildAt(0))).getOpenedFile();
        assertEquals("/sdcard/a.docx", opened.getString(TbsReaderView.KEY_FILE_PATH));
        // The scratch folder must exist as a directory, which the activity's mkdirs ensures.
        assertTrue(new File(opened.getString(TbsReaderView.KEY_TEMP_PATH)).isDirectory());
    }

    @Test
    public void viewerFinishesWhenReaderRefuses() {
        Intent intent = new Intent(app, FileDisplayActivity.class).putExtra("path", "/sdcard/a.xyz");
        // Without a core, and with an unopenable type, preOpen is false, so the activity finishes
        // inside onCreate.
        assertTrue(Robolectric.buildActivity(FileDisplayActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void openfilePollsOnceUntilCoreLoads() throws Exception {
        Answers first = new Answers();
        module.openfile("/sdcard/a.docx", first);
        // 501 means the module is now polling for the core.
        assertEquals(501, first.next());
        Answers second = new Answers();
        // A second call during that polling never gets an answer, and its file is never shown.
        module.openfile("/sdcard/b.docx", second);

        Answers install = new Answers();
        module.installLocalTbs(file("core.tbs", "core"), install);
        // 200 acknowledges the request, 0 follows once the core is installed.
        assertEquals(200, install.next());
        assertEquals(0, install.next());
        assertEquals(0, first.afterPolling(5));
        // Leaves time for the module to start the viewer after its 0 answer.
        Thread.sleep(1500);
        assertEquals("/sdcard/a.docx", nextViewer().getStringExtra("path"));
        // Exactly one viewer starts, for the first path.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(second.queue.isEmpty());

        // Polling has ended, so a later call polls again while the core can't load.
        QbSdk.reset(app);
        Answers third = new Answers();
        module.openfile("/sdcard/c.docx", third);
        assertEquals(501, third.next());
        // Installing through QbSdk directly, not the module, is enough for the polling to see the
        // core.
        QbSdk.installLocalTbsCore(app, 0, file("core.tbs", "core"));
        assertEquals(0, third.afterPolling(5));
    }

    @Test
    public void installLocalTbsRejectsBadRequests() throws Exception {
        // Empty path gives 101, a missing file 102, and an existing file with a .txt type 103.
        assertEquals(101, installLocalTbs(""));
        assertEquals(102, installLocalTbs(new File(app.getCacheDir(), "none.tbs").getPath()));
        assertEquals(103, installLocalTbs(file("core.txt", "core")));
    }

    @Test
    public void installLocalTbsInstallsCoreOnce() throws Exception {
        Answers answers = new Answers();
        module.installLocalTbs(file("core.apk", "core"), answers);
        assertEquals(200, answers.next());
        assertEquals(0, answers.next());
        assertTrue(module.canLoadX5());
        // Once the core loads, another install answers 201 and installs nothing.
        assertEquals(201, installLocalTbs(file("core.tbs", "core")));
    }

    @Test
    public void installLocalTbsFailsForBrokenCoreAndCanBeRetried() throws Exception {
        String broken = file("broken.tbs", "");
        Answers answers = new Answers();
        module.installLocalTbs(broken, answers);
        assertEquals(200, answers.next());
        // A second request while the first is still running answers 99 at once.
        assertEquals(99, installLocalTbs(broken));
        // The failed first request ends with -6 after its progress reports; 40 seconds bounds each
        // gap between them.
        assertEquals(-6, answers.afterPolling(40));

        Answers retry = new Answers();
        // After the failure a fresh install is accepted and completes.
        module.installLocalTbs(file("core.tbs", "core"), retry);
        assertEquals(200, retry.next());
        assertEquals(0, retry.next());
    }

    @Test
    public void canLoadX5IsFalseWithoutCore() {
        assertFalse(module.canLoadX5());
    }

    @Test
    public void dismissDestroysTheModule() {
        final boolean[] destroyed = {false};
        // Overriding destroy lets the test see that dismiss calls it without tearing anything
        // down.
        new FileWXModule() {
            @Override
            public void destroy() {
                destroyed[0] = true;
            }
        }.dismiss();
        assertTrue(destroyed[0]);
    }

    @Test
    public void appIdentity() {
        String pkg = app.getPackageName();
        assertEquals("com.ellelia.fun_officeviewer", FileWXModule.getPackageName(app));
        // Gives the app's package one known signature, so getSignature and the digest have fixed
        // input.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        assertEquals("0123456789abcdef", FileWXModule.getSignature(app));
        // The digest comes back as 32 lowercase hex characters.
        assertEquals("a1cd1d1fc6491068d91007283ed84489", FileWXModule.getMD5MessageDigest(app, pkg));
        // An unknown package yields the text "null", not a null reference.
        assertEquals("null", FileWXModule.getMD5MessageDigest(app, "no.such.package"));
    }

    @Test
    public void getFromAssetsJoinsLines() {
        // Expects the asset's lines concatenated with no separator; a missing asset gives the text
        // "null".
        assertEquals("first linesecond line", module.getFromAssets("test.txt"));
        assertEquals("null", module.getFromAssets("missing.txt"));
    }
}
