/*
 * Lists a tutor's fee structures and lets the user add, edit and delete them. onCreate inflates
 * the layout, injects and attaches the presenter, builds the toolbar, list and add button, then
 * asks the presenter for the list, which arrives in onStructuresLoaded. Adding, from the button or
 * the menu, and editing both open FeeStructureActivity with request code 7532, and an OK result
 * clears and reloads the list. Deleting goes through a confirmation dialog and the presenter, and
 * on success only the matching row is removed locally.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.structures;


import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.data.model.payments.structure.FeeStructureModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog;
import co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity;

import co.valmera.app.databinding.ActivityStructuresSettingsBinding;

import java.util.ArrayList;

import javax.inject.Inject;

import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener;

public class StructuresSettingsActivity extends BaseActivity implements StructuresView, StructuresAdapter.StructureActionListener {

    @Inject
    public StructuresPresenterContract<StructuresView> presenter;

    public StructuresAdapter adapter;
    public ActivityStructuresSettingsBinding binding;

    @Override
    public void onStructureDeleted(int structureId) {
        // Removes the row by id instead of fetching the list again.
        showMessage(getString(R.string.structure_deleted_successfully));
        adapter.removeStructure(structureId);
    }

    @Override
    public void onDeleteStructure(FeeStructure structure) {
        showDeleteConfirmation(structure.getId(), structure.getEzEMIAllowed());
    }

    @Override
    public void onStructuresLoadError() {
        // A load failure closes the screen instead of showing an empty list.
        showToast(R.string.error_load);
        finish();
    }

    @Override
    public void onStructuresLoaded(FeeStructureModel feeStructureModel) {
        // Clearing first matters because addStructures appends: reloading three structures without
        // it would show six.
        adapter.clearStructures();
        adapter.addStructures(feeStructureModel.getStructures());
        // The empty view appears only when the loaded list has no structures.
        if (adapter.getItemCount() < 1) {
            binding.emptyView.setVisibility(View.VISIBLE);
        } else {
            binding.emptyView.setVisibility(View.GONE);
        }
    }

    public void openAddStructure() {
        // Editing uses the same request code, so onActivityResult treats both results alike.
        startActivityForResult(new Intent(this, FeeStructureActivity.class), 7532);
    }

    public final void setupAddButton() {
        binding.addStructureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddStructure();
            }
        });
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    public final void setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.manage_fee_structures);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Also sets up the toolbar and the add button, so the binding must already be inflated.
     */
    public final void setupRecyclerView() {
        setupToolbar();
        adapter = new StructuresAdapter(this, new ArrayList<FeeStructure>(), this);
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));

        setupAddButton();
    }

    /**
     * The structure id is captured by the dialog listener. Confirming shows a progress message,
     * asks the presenter to delete with its caretaker tutor id, then dismisses; cancelling only
     * dismisses.
     */
    public final void showDeleteConfirmation(final int structureId, int ezEMIAllowed) {
        final CommonMessageDialog dialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.delete), getString(R.string.delete_fee_template), null);
        dialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                showMessage(getString(R.string.deleting_template));
                presenter.deleteStructure(structureId, presenter.getCaretakerTutorId());
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), CommonMessageDialog.TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or other result leaves the list as it is.
        if (requestCode == 7532 && resultCode == Activity.RESULT_OK) {
            // Clearing right away keeps old rows off screen while the new list loads;
            // onStructuresLoaded clears again when it arrives.
            adapter.clearStructures();
            presenter.fetchStructures(presenter.getCaretakerTutorId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityStructuresSettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The view must be attached before fetchStructures, which calls showLoading on it at once.
        injectDependencies();
        setupRecyclerView();

        presenter.fetchStructures(presenter.getCaretakerTutorId());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        MenuItem addButton = menu.findItem(R.id.option_1);
        addButton.setIcon(R.drawable.ic_add_plus);
        // The empty title leaves the item as an add icon, which opens the same screen as the add
        // button.
        addButton.setTitle("");

        return true;
    }

    @Override
    public void onDestroy() {
        if (presenter != null)
            presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.option_1) {
            openAddStructure();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEditStructure(FeeStructure structure) {
        Intent editIntent = new Intent(this, FeeStructureActivity.class);
        // Editing passes the structure under "param_fee_structure", while the add path sends no
        // extra.
        editIntent.putExtra("param_fee_structure", structure);
        startActivityForResult(editIntent, 7532);
    }
}
