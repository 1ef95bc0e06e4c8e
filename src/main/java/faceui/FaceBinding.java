/*
 * Looks up every view of the conversation layout once when the binding is built around its root.
 * These are the language bar with back, swap and star, the conversation list, the input hint, each
 * side's text and speak button, the keyboard button, and the dim layer with the layout that input
 * panels are shown in.
 */
package faceui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.cylerex.master.R;

/** Binding of R.layout.mol_activity_conversation_v2, as data binding generates it. */
public class FaceBinding extends ViewDataBinding {
    /**
     * Fields are final and set only in the constructor, so a binding keeps the views of the root
     * it was built with; a new inflation needs a new binding.
     */
    @NonNull public final View faceBack;
    @NonNull public final TextView faceSourceLanguage;
    @NonNull public final View faceSwap;
    @NonNull public final TextView faceTargetLanguage;
    @NonNull public final View faceStar;
    @NonNull public final RecyclerView faceList;
    @NonNull public final TextView faceInputHint;
    @NonNull public final TextView faceSourceText;
    @NonNull public final View faceSourceSpeakBtn;
    @NonNull public final View faceKeyboard;
    @NonNull public final View faceTargetSpeakBtn;
    @NonNull public final TextView faceTargetText;
    @NonNull public final View faceDialogDimAmount;
    @NonNull public final ViewGroup faceDialogLayout;

    public FaceBinding(@NonNull View root) {
        super(root);
        faceBack = root.findViewById(R.id.face_back);
        faceSourceLanguage = root.findViewById(R.id.face_source_language);
        faceSwap = root.findViewById(R.id.face_swap);
        faceTargetLanguage = root.findViewById(R.id.face_target_language);
        faceStar = root.findViewById(R.id.face_star);
        faceList = root.findViewById(R.id.face_list);
        faceInputHint = root.findViewById(R.id.face_input_hint);
        faceSourceText = root.findViewById(R.id.face_source_text);
        faceSourceSpeakBtn = root.findViewById(R.id.face_source_speak_btn);
        faceKeyboard = root.findViewById(R.id.face_keyboard);
        faceTargetSpeakBtn = root.findViewById(R.id.face_target_speak_btn);
        faceTargetText = root.findViewById(R.id.face_target_text);
        faceDialogDimAmount = root.findViewById(R.id.face_dialog_dim_amount);
        faceDialogLayout = root.findViewById(R.id.face_dialog_layout);
    }

    /** Starts both speak buttons as not recording. */
    public void setupViews() {
        // Both buttons get a Boolean under the same key, so code reading the tag finds false
        // rather than nothing before the first recording.
        faceSourceSpeakBtn.setTag(R.id.view_speech_status, false);
        faceTargetSpeakBtn.setTag(R.id.view_speech_status, false);
    }
}
