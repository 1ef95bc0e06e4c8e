/*
 * Looks up the history layout's toolbar and recycler view once in the constructor and keeps the
 * HistoryViewModel the screen hands it. StarMarkBinding reuses all of this for the star-mark
 * layout.
 */
package common;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.cylerex.master.R;
import com.cylerex.master.ui.history.HistoryViewModel;

/** Binding of R.layout.mol_activity_history, as data binding generates it. */
public class HistoryActivityBinding extends ViewDataBinding {
    @NonNull public final RecyclerView recyclerView;
    @NonNull public final Toolbar toolbar;
    @Nullable private HistoryViewModel mViewModel;

    public HistoryActivityBinding(@NonNull View root) {
        super(root);
        recyclerView = root.findViewById(R.id.recycler_view);
        toolbar = root.findViewById(R.id.toolbar);
    }

    public void setViewModel(@Nullable HistoryViewModel viewModel) {
        // Only stored: no view reads it here, so setting it updates nothing on screen.
        mViewModel = viewModel;
    }

    @Nullable
    public HistoryViewModel getViewModel() {
        return mViewModel;
    }
}
