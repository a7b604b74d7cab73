/*
 * Shows a dialog after sign-up whose only button closes it and opens the free resources screen.
 * The dialog window's background is made transparent, so only the inflated layout's own background
 * is visible.
 */
package co.valmera.app.ui.student.freematerial;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import co.valmera.app.ui.common.freeresources.FreeResourcesActivity;

import co.valmera.app.databinding.FragmentAfterSignupBinding;

public class AfterSignupFragment extends DialogFragment {

    public FragmentAfterSignupBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentAfterSignupBinding.inflate(inflater, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setupClickListener();

        return binding.getRoot();
    }

    public final void setupClickListener() {
        binding.freeResourcesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFreeResources();
            }
        });
    }

    public void openFreeResources() {
        // requireActivity throws IllegalStateException if the fragment is no longer attached to an
        // activity when the button is tapped.
        dismiss();
        FreeResourcesActivity.Companion.start(requireActivity(), null, null);
    }
}
