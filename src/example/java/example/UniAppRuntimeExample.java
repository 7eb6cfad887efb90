// Example: plays the uni-app runtime's part for this module, with Robolectric as Android. Not part of
// the default test run; the README gives the command that starts it.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ellelia.fun_officeviewer.FileWXModule_AppProxy;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UniAppRuntimeExample {

    /** A JS function that prints every result it is given. */
    private static JSCallback printer(final String call) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(call + " -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(call + " -> " + data);
            }
        };
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();

        // The app starts: the runtime calls the hook, then creates the registered module for a page.
        new FileWXModule_AppProxy().onCreate(application);
        // The first entry is the module that the hook registered, since the registry keeps
        // registration order.
        Map.Entry<String, Class<?>> registered = WXSDKEngine.getRegisteredModules().entrySet().iterator().next();
        WXSDKEngine.DestroyableModule module =
                (WXSDKEngine.DestroyableModule) registered.getValue().getDeclaredConstructor().newInstance();
        // Both instances point at one page built on a real Activity; openfile answers 500 when the
        // page's context is not an Activity.
        module.mWXSDKInstance = module.mUniSDKInstance =
                new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());

        // The page's JS calls, in order, without waiting for their polling.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // The "calls" property holds calls separated by ";", each a method name and then its
        // words, e.g. "openfile /sdcard/a.docx; canLoadX5". An empty property gives one empty
        // name, which matches no method.
        for (String call : System.getProperty("calls", "").trim().split("\\s*;\\s*")) {
            String[] words = call.split("\\s+");
            for (Method method : module.getClass().getMethods()) {
                if (!method.getName().equals(words[0]) || !method.isAnnotationPresent(UniJSMethod.class)) {
                    continue;
                }
                String name = registered.getKey() + "." + call;
                Object[] args = new Object[method.getParameterCount()];
                // A JSCallback parameter gets a printer and every other parameter takes the next
                // word, in order. Too few words throw here, and a parameter that is not a String
                // fails in invoke.
                for (int i = 0, word = 1; i < args.length; i++) {
                    args[i] = method.getParameterTypes()[i] == JSCallback.class ? printer(name) : words[word++];
                }
                Object value = method.invoke(module, args);
                if (method.getReturnType() != void.class) {
                    System.out.println(name + " -> " + value);
                }
            }
        }

        // Once the module's polling has ended, Android launches each activity that it started.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join();
            }
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            // Each activity is created with its own intent, so it reads the extras the module put
            // there.
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        }
    }
}
