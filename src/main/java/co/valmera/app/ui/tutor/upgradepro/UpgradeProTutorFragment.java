/*
 * A bottom sheet whose only control, the close button, dismisses it. Its layout comes from view
 * binding, inflated without attaching to the container, because the dialog fragment adds the
 * returned root view itself.
 */
package co.valmera.app.ui.tutor.upgradepro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import co.valmera.app.databinding.FragmentUpgradeProTutorBinding;

/** Tells a tutor without a premium plan that the feature they asked for needs one. */
public class UpgradeProTutorFragment extends BottomSheetDialogFragment {

    /**
     * The tag a host can pass to show() and later use to find this sheet in its fragment manager.
     */
    public static final String TAG = "UpgradeProTutorFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentUpgradeProTutorBinding binding = FragmentUpgradeProTutorBinding.inflate(inflater, container, false);
        binding.btnClose.setOnClickListener(v -> dismiss());
        return binding.getRoot();
    }
}
