/*
 * Runs the app's startup hook once and checks what it leaves behind: FileWXModule registered with
 * the engine, both X5 loader settings true, downloads allowed without Wi-Fi, a TbsListener set on
 * QbSdk, and a logged view-init result. With no core installed, the shadowed initX5Environment
 * reports false, hence the "onViewInitFinishedfalse" log line.
 */
package com.ellelia.fun_officeviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.weex.WXSDKEngine;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class FileWXModule_AppProxyTest {

    @Test
    public void onCreateRegistersModuleAndStartsX5() throws Exception {
        new FileWXModule_AppProxy().onCreate(RuntimeEnvironment.getApplication());

        assertTrue(WXSDKEngine.getRegisteredModules().containsValue(FileWXModule.class));
        assertEquals(true, QbSdk.getSettings().get("use_speedy_classloader"));
        assertEquals(true, QbSdk.getSettings().get("use_dexloader_service"));
        assertTrue(QbSdk.getDownloadWithoutWifi());
        boolean listenerSet = false;
        // Reads every static TbsListener field of QbSdk by reflection; any one being non-null is
        // enough to pass.
        for (Field field : QbSdk.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == TbsListener.class) {
                field.setAccessible(true);
                listenerSet |= field.get(null) != null;
            }
        }
        assertTrue(listenerSet);
        assertTrue(ShadowLog.getLogsForTag("FileWXModule_AppProxy").stream()
                .anyMatch(log -> log.msg.equals("onViewInitFinishedfalse")));
    }
}
