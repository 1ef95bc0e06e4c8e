/*
 * Picks the binding class for an inflated layout by comparing its layout id, and wraps the root
 * view in it. The conversation, history, star-mark and translate-result layouts each get their own
 * type.
 */
package androidx.databinding;

import android.view.View;
import binding.StarMarkBinding;
import binding.TranslateResultBinding;
import com.cylerex.master.R;
import common.HistoryActivityBinding;
import faceui.FaceBinding;

/** The layout-to-binding lookup that data binding generates for this app. */
public class DataBinderMapperImpl {
    public ViewDataBinding getDataBinder(View view, int layoutId) {
        if (layoutId == R.layout.mol_activity_conversation_v2) return new FaceBinding(view);
        if (layoutId == R.layout.mol_activity_history) return new HistoryActivityBinding(view);
        if (layoutId == R.layout.mol_activity_star_mark) return new StarMarkBinding(view);
        if (layoutId == R.layout.mol_fragment_translate_result) return new TranslateResultBinding(view);
        // Any other layout id gives null, which callers have to handle.
        return null;
    }
}
