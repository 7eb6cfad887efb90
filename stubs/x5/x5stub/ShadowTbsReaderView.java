// Stand-in for Tencent's X5 core: Robolectric shadows only the TbsReaderView members that need the
// core to read a document; the rest stays the real SDK.
package x5stub;

import android.os.Bundle;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsReaderView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TbsReaderView.class)
public class ShadowTbsReaderView extends ShadowViewGroup {
    private Bundle openedFile;

    /** Accepts what the SDK says X5 can open, once a core is installed. */
    @Implementation
    protected boolean preOpen(String extension, boolean downloadPlugin) {
        return QbSdk.canLoadX5(realView.getContext()) && QbSdk.isSuportOpenFile(extension, 1);
    }

    @Implementation
    protected void openFile(Bundle bundle) {
        // Only records the Bundle; the real reader renders the document.
        Log.i("TbsReaderView", "openFile " + bundle.getString(TbsReaderView.KEY_FILE_PATH));
        openedFile = bundle;
    }

    @Implementation
    protected void onStop() {
    }

    /** The Bundle that the reader was last asked to open, or null. */
    public Bundle getOpenedFile() {
        return openedFile;
    }
}
