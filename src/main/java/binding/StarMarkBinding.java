/*
 * Gives the star-mark layout a binding type of its own that reuses, unchanged, the history
 * binding's view lookups and view model slot.
 */
package binding;

import android.view.View;
import androidx.annotation.NonNull;
import common.HistoryActivityBinding;

/**
 * Binding of R.layout.mol_activity_star_mark, as data binding generates it: the same bound views
 * (toolbar, recycler_view) and view model as the history screen's layout.
 */
public class StarMarkBinding extends HistoryActivityBinding {
    public StarMarkBinding(@NonNull View root) {
        super(root);
    }
}
