/*
 * Looks up the translate-result fragment's views by id once, in the constructor, and holds the
 * view model the fragment hands it. Nothing here observes that model, so setting it changes no
 * view.
 */
package binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.cylerex.master.R;
import face.TranslateViewModel;

/** Binding of R.layout.mol_fragment_translate_result, as data binding generates it. */
public class TranslateResultBinding extends ViewDataBinding {
    @NonNull public final View backButton;
    @NonNull public final View playButton;
    @NonNull public final ImageView closeIcon;
    @NonNull public final ImageView playIcon;
    @NonNull public final TextView contentText;
    @NonNull public final View container;
    /**
     * Null until setViewModel is called.
     */
    @Nullable private TranslateViewModel mViewModel;

    public TranslateResultBinding(@NonNull View root) {
        super(root);
        backButton = root.findViewById(R.id.back_button);
        playButton = root.findViewById(R.id.play_button);
        closeIcon = root.findViewById(R.id.close_icon);
        playIcon = root.findViewById(R.id.play_icon);
        contentText = root.findViewById(R.id.content_text);
        // container is the root view itself rather than a child found by id, so anything done to
        // it applies to the whole fragment layout.
        container = root;
    }

    public void setViewModel(@Nullable TranslateViewModel viewModel) {
        mViewModel = viewModel;
    }

    @Nullable
    public TranslateViewModel getViewModel() {
        return mViewModel;
    }
}
