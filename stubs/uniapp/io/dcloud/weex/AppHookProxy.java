// Stand-in for the uni-app runtime: the hook that the runtime calls when the app starts.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
