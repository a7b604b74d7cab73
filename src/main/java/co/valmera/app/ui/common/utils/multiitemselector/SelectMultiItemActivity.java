/*
 * Full-screen host for the multi-select list. It receives Selectable items through
 * "param_selectable_list", shows them in SelectMultiItemFragment and returns the chosen ones.
 * selectedItems starts with the items already marked selected and is kept in step by an item
 * listener, which the fragment lets the activity install once its adapter exists. Done returns
 * RESULT_OK with both the selected items and the full list, or shows a message when nothing is
 * chosen. A single menu option toggles select-all and deselect-all, and its title follows
 * allSelected.
 */
package co.valmera.app.ui.common.utils.multiitemselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.R;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.Selectable;

import co.valmera.app.databinding.ActivitySelectMultiItemBinding;

import co.valmera.app.utils.callbacks.ActionCallback;

import java.util.ArrayList;

public class SelectMultiItemActivity extends BaseActivity {

    public ArrayList<Selectable> allItems, selectedItems;
    /**
     * Drives the menu title; it is cleared whenever any single item is deselected.
     */
    public boolean allSelected;
    public SelectMultiItemFragment fragment;
    public ActivitySelectMultiItemBinding binding;


    @Override
    public void onBackPressed() {
        // Finishing without setResult gives the caller Activity.RESULT_CANCELED.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySelectMultiItemBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Without a list there is nothing to show, so the screen reports an error and closes
        // before any fragment is created.
        if (getIntent() == null || getIntent().getParcelableArrayListExtra("param_selectable_list") == null) {
            showMessage(getString(R.string.error_in_selection));
            finish();
            return;
        }

        allItems = getIntent().getParcelableArrayListExtra("param_selectable_list");
        selectedItems = new ArrayList<>();
        // Seeded before the fragment starts, so pre-selected items count even if the user never
        // touches them.
        populateSelectedItems();
        setupFragment();
    }

    public final void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_cross);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called.
        getSupportActionBar().setTitle(R.string.select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    public final void setupFragment() {
        setupToolbar();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragment = SelectMultiItemFragment.newInstance(allItems, getString(R.string.done), true);
        // The fragment runs this at the end of its setUp, after its adapter exists;
        // setItemListener goes straight to the adapter, so installing the listener any earlier
        // would find no adapter.
        fragment.setSelectionListener(new ActionCallback() {
            @Override
            public void run() {
                setupFragmentListener();
            }
        });
        fragment.setDoneListener(new ActionCallback() {
            @Override
            public void run() {
                onDoneClicked();
            }
        });
        // replace, rather than add, swaps in the new fragment instead of stacking it over an
        // existing one.
        fragmentTransaction.replace(R.id.frame_layout, fragment, SelectMultiItemFragment.TAG);
        fragmentTransaction.commit();
    }

    private void setupFragmentListener() {

        fragment.setItemListener(new SelectMultiItemAdapter.SelectMultiItemListener() {
            @Override
            public void onItemSelected(Selectable selectedItem) {
                // contains uses equals, so a repeated selection event does not add the same item
                // twice.
                if (!selectedItems.contains(selectedItem)) {
                    selectedItems.add(selectedItem);
                }
            }

            @Override
            public void onItemDeselected(Selectable selectedItem) {
                if (selectedItems.contains(selectedItem)) {
                    selectedItems.remove(selectedItem);
                }
                // Any deselection means not everything is selected; invalidateOptionsMenu reruns
                // onCreateOptionsMenu so the option reads "select all" again.
                allSelected = false;
                invalidateOptionsMenu();
            }

            @Override
            public void onSelectionChanged(Selectable selectedItem, boolean isSelected) {
                // Selection tracking relies on onItemSelected and onItemDeselected; this callback
                // does nothing.
                return;
            }
        });
    }


    public final void populateSelectedItems() {
        for (Selectable item : allItems) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
    }

    private void onDoneClicked() {

        // For example, with three items and none selected, the message is shown and the screen
        // stays open.
        if (selectedItems != null && selectedItems.size() > 0) {
            returnResult(selectedItems);
        } else {
            showMessage(getString(R.string.atleast_one_should_be_selected));
        }

    }

    public final void returnResult(ArrayList<Selectable> selectedItems) {
        // The full list travels back as well, so the caller receives the whole list alongside the
        // chosen subset.
        Intent returnExtra = new Intent()
                .putParcelableArrayListExtra(SelectMultiItemFragment.PARAM_SELECTED_ITEMS, selectedItems)
                .putParcelableArrayListExtra(SelectMultiItemFragment.PARAM_ITEMS, allItems);
        setResult(Activity.RESULT_OK, returnExtra);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_option, menu);
        MenuItem changeCourseMenuItem = menu.findItem(R.id.option_1);
        if (allSelected) {
            changeCourseMenuItem.setTitle(R.string.deselect_all);
        } else {
            changeCourseMenuItem.setTitle(R.string.select_all);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.option_1) {
            // The toggle goes through the fragment's adapter and flips allSelected, which
            // onCreateOptionsMenu reads to choose the title.
            if (allSelected) {
                fragment.deselectAll();
                allSelected = false;
            } else {
                fragment.selectAll();
                allSelected = true;
            }
            setupToolbar();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
