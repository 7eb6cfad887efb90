/*
 * Hooks application start-up to register FileWXModule with Weex under the name FUN-OfficeViewer,
 * the name JavaScript uses to reach openfile and installLocalTbs. It then configures the X5 core
 * through QbSdk and starts its initialisation, so the core can become loadable before openfile
 * checks canLoadX5.
 */
package com.ellelia.fun_officeviewer;

import android.app.Application;
import android.util.Log;

import com.taobao.weex.WXSDKEngine;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import io.dcloud.weex.AppHookProxy;

import java.util.HashMap;

public class FileWXModule_AppProxy  implements AppHookProxy{
    private static final String TAG = "FileWXModule_AppProxy";
    @Override
    public void onCreate(Application application) {

        Log.i("-fun-->office","初始化");

        // A registration failure is only logged; the QbSdk setup below still runs.
        try {
            WXSDKEngine.registerModule("FUN-OfficeViewer", FileWXModule.class);

        } catch (Exception e) {
            Log.d(TAG, "onCreate: "+e.toString());
        }



        HashMap<String, Object> map = new HashMap<>();

        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);

        // Lets the core download proceed over mobile data rather than only on Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true);

        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {

            }

            @Override
            public void onInstallFinish(int i) {

            }

            @Override
            public void onDownloadProgress(int i) {

            }
        });

        QbSdk.initX5Environment(application, new QbSdk.PreInitCallback() {

            @Override
            public void onCoreInitFinished() {
                Log.d(TAG, "onCoreInitFinished");
            }

            @Override
            public void onViewInitFinished(boolean bool) {
                Log.e(TAG, "onViewInitFinished" + bool);
            }
        });
    }
}
