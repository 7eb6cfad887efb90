// Stand-in for the uni-app runtime (DCloud's SDK and its Weex engine), which no registry serves:
// only the members that the module and its app hook call, and the registry a host creates modules from.
package com.taobao.weex;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final Map<String, Class<?>> modules = new LinkedHashMap<>();

    /** Keeps the module class under the name that JS pages use to reach it. */
    public static void registerModule(String moduleName, Class<?> moduleClass) {
        modules.put(moduleName, moduleClass);
    }

    /** The registered modules by JS name, from which a host creates a page's module. */
    public static Map<String, Class<?>> getRegisteredModules() {
        return modules;
    }

    /** A module with a lifecycle; the runtime sets both instances to the page that owns it. */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;
        public WXSDKInstance mUniSDKInstance;

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public abstract void destroy();
    }
}
