// Stand-in for Tencent's X5 core, the browser engine that the TBS SDK downloads or installs and
// that no registry serves: Robolectric shadows only the QbSdk members that need the core; the rest
// of QbSdk stays the real SDK. The core is installed into the app's data folder, which Robolectric
// makes anew for every test.
package x5stub;

import android.content.Context;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Implements(QbSdk.class)
public class ShadowQbSdk {
    private static final String TAG = "X5Core";

    private static File core(Context context) {
        return new File(context.getDir("x5core", Context.MODE_PRIVATE), "core");
    }

    /** Installs the core file when it exists and is not empty; an empty one fails like a broken core. */
    @Implementation
    protected static void installLocalTbsCore(Context context, int version, String path) {
        File file = new File(path);
        try {
            if (file.length() > 0) {
                Files.copy(file.toPath(), core(context).toPath(), StandardCopyOption.REPLACE_EXISTING);
                Log.i(TAG, "core installed from " + path);
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        Log.e(TAG, "core install failed: " + path);
    }

    @Implementation
    protected static boolean canLoadX5(Context context) {
        return core(context).exists();
    }

    /** Removes the installed core. */
    @Implementation
    protected static void reset(Context context) {
        core(context).delete();
    }

    /** Starts the environment with the installed core, if any, without any network. */
    @Implementation
    protected static void initX5Environment(Context context, QbSdk.PreInitCallback callback) {
        // Calls back at once on the calling thread, while the real SDK initializes in the
        // background.
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(canLoadX5(context));
        }
    }
}
