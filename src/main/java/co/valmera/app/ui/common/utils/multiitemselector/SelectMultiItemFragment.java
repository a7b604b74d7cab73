/*
 * Reusable list screen for choosing several Selectable items, with search, an empty-state view, an
 * optional top text and an optional done button. A factory method stores the options in the
 * arguments bundle, and onCreateView reads them back. setUp builds the adapter from the item list,
 * applies the options, then runs the host's selection callback so the host can attach an item
 * listener to the adapter that now exists. Selection, filtering and bulk select or deselect go
 * through SelectMultiItemAdapter, while the done button only runs the host's done callback.
 * Pausing the screen resets the search.
 */
package co.valmera.app.ui.common.utils.multiitemselector;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;

import co.valmera.app.R;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.base.Selectable;

import co.valmera.app.databinding.FragmentSelectMultiItemBinding;

import co.valmera.app.utils.callbacks.ActionCallback;

import java.util.ArrayList;

public class SelectMultiItemFragment extends BaseFragment implements SelectMultiItemAdapter.EmptyViewListener {

    /**
     * Used as the fragment-manager tag when a host adds this fragment.
     */
    public static final String TAG = SelectMultiItemFragment.class.getSimpleName();
    private static final String PARAM_SELECTABLE_LIST = "param_selectable_list";
    private static final String PARAM_SHOW_DONE_BUTTON = "param_show_done_button";
    private static final String PARAM_DONE_TEXT = "PARAM_DONE_TEXT";
    private static final String IS_FROM_COURSE = "IS_FROM_COURSE";
    private static final String PARAM_TOP_TEXT = "PARAM_TOP_TEXT";
    /**
     * Result-intent keys, shared with hosting activities, for the selected subset and the full
     * list.
     */
    public static final String PARAM_SELECTED_ITEMS = "param_selected_items";
    public static final String PARAM_ITEMS = "PARAM_ITEMS";
    public FragmentSelectMultiItemBinding binding;
    public ArrayList<Selectable> items;
    public ActionCallback doneCallback, itemChangeCallback;
    public SelectMultiItemAdapter adapter;
    public boolean showDoneButton;
    /**
     * Only newInstanceFromCourse writes this flag; the other factories leave it out, so it reads
     * false. The value is passed to the adapter.
     */
    public boolean isFromCourse = false;
    /**
     * Every factory stores a top text, which is empty in all but newInstanceWithTopText; setUp
     * hides the top view when it is empty.
     */
    public String topText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSelectMultiItemBinding.inflate(inflater, container, false);
        // Arguments are read here, before setUp uses them to build the adapter; they come from one
        // of the factory methods.
        items = getArguments().getParcelableArrayList(PARAM_SELECTABLE_LIST);
        showDoneButton = getArguments().getBoolean(PARAM_SHOW_DONE_BUTTON);
        isFromCourse = getArguments().getBoolean(IS_FROM_COURSE, false);
        topText = getArguments().getString(PARAM_TOP_TEXT);
        return binding.getRoot();
    }


    @Override
    public void setUp(View view) {
        setupSearch();
        setupDoneButton();
        binding.recyclerView.setHasFixedSize(true);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The fragment passes itself as the EmptyViewListener, so the adapter can ask it to
        // refresh the empty view.
        adapter = new SelectMultiItemAdapter(getActivity(), isFromCourse, items, this);
        binding.recyclerView.setAdapter(adapter);
        updateEmptyView();
        if (showDoneButton) {
            binding.doneContainer.setVisibility(View.VISIBLE);
        } else {
            binding.doneContainer.setVisibility(View.GONE);
        }

        binding.topTextView.setText(topText);

        // TextUtils.isEmpty also treats null as empty, so a missing top text hides the view too.
        if (TextUtils.isEmpty(topText)) {
            binding.topTextView.setVisibility(View.GONE);
        } else {
            binding.topTextView.setVisibility(View.VISIBLE);
        }

        // Runs after the adapter is created, so a host callback that calls setItemListener reaches
        // a real adapter.
        if (itemChangeCallback != null) {
            itemChangeCallback.run();
        }
        setupClickListeners();
    }

    public void selectAll() {
        adapter.selectAll();
    }

    public void deselectAll() {
        adapter.deselectAll();
    }

    public ArrayList<Selectable> getSelectedItems() {
        return adapter.getSelectedItems();
    }

    public void onDoneClicked() {
        if (doneCallback != null) {
            doneCallback.run();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the query fires onQueryTextChange with an empty string, which resets the
        // adapter filter before the user returns.
        resetSearch();
    }


    @Override
    public void updateEmptyView() {
        // For example, with zero adapter items the empty view shows; with one or more it is
        // hidden.
        if (adapter.getItemCount() < 1) {
            binding.emptyView.setVisibility(View.VISIBLE);
        } else {
            binding.emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The done text and button visibility are stored for setUp, and the top text is stored as
     * empty, so the top view stays hidden.
     */
    public static SelectMultiItemFragment newInstance(ArrayList<? extends Selectable> items, String donetext, boolean showDoneButton) {
        SelectMultiItemFragment selectMultiItemFragment = new SelectMultiItemFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(PARAM_SELECTABLE_LIST, items);
        bundle.putString(PARAM_DONE_TEXT, donetext);
        bundle.putString(PARAM_TOP_TEXT, "");
        bundle.putBoolean(PARAM_SHOW_DONE_BUTTON, showDoneButton);
        selectMultiItemFragment.setArguments(bundle);
        return selectMultiItemFragment;
    }

    public static SelectMultiItemFragment newInstanceWithTopText(ArrayList<? extends Selectable> items, String donetext, boolean showDoneButton, String topText) {
        SelectMultiItemFragment selectMultiItemFragment = new SelectMultiItemFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(PARAM_SELECTABLE_LIST, items);
        bundle.putString(PARAM_DONE_TEXT, donetext);
        bundle.putBoolean(PARAM_SHOW_DONE_BUTTON, showDoneButton);
        bundle.putString(PARAM_TOP_TEXT, topText);
        selectMultiItemFragment.setArguments(bundle);
        return selectMultiItemFragment;
    }

    public static SelectMultiItemFragment newInstanceFromCourse(ArrayList<? extends Selectable> items, boolean isFromCourse, String donetext, boolean showDoneButton) {
        SelectMultiItemFragment selectMultiItemFragment = new SelectMultiItemFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(PARAM_SELECTABLE_LIST, items);
        bundle.putString(PARAM_DONE_TEXT, donetext);
        bundle.putBoolean(IS_FROM_COURSE, isFromCourse);
        bundle.putString(PARAM_TOP_TEXT, "");
        bundle.putBoolean(PARAM_SHOW_DONE_BUTTON, showDoneButton);
        selectMultiItemFragment.setArguments(bundle);
        return selectMultiItemFragment;
    }


    /**
     * The fragment's own list is refilled in place and the adapter receives the new items
     * separately; the empty view is then re-evaluated.
     */
    public void updateItems(ArrayList<? extends Selectable> items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.updateItems(items);
        updateEmptyView();
    }

    public void addItem(Selectable item) {
        adapter.addItem(item);
        // New items go to the front of the fragment's list, while the adapter gets its own addItem
        // call and a full refresh.
        items.add(0, item);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    public ArrayList<Selectable> getAllItems() {
        return adapter.getAllItems();
    }

    public void setItemListener(SelectMultiItemAdapter.SelectMultiItemListener itemListener) {
        adapter.setItemListener(itemListener);
    }

    public void setSelectedList(ArrayList<Selectable> list){
        adapter.setSelectedList(list);
    }

    public void setSelectionListener(ActionCallback itemChangeCallback) {
        this.itemChangeCallback = itemChangeCallback;
    }

    public final void setupDoneButton() {
        String donetext = getArguments().getString(PARAM_DONE_TEXT);
        // Empty or missing text leaves the button label from the layout unchanged.
        if (TextUtils.isEmpty(donetext)) {
            return;
        }
        binding.doneButton.setText(donetext);
    }

    public final void setupClickListeners() {
        binding.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });
        binding.searchLayout.searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchIconClicked();
            }
        });
    }

    public final void setupSearch() {

        binding.searchLayout.searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));
        // Opening the search hides the container with the search icon, and closing it shows the
        // container again.
        binding.searchLayout.searchView.setOnSearchClickListener(v -> onSearchOpened(v));
        binding.searchLayout.searchView.setOnCloseListener(() -> onSearchClosed());
        binding.searchLayout.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (TextUtils.isEmpty(newText)) {
                    // Null or empty text is mapped to "", so clearing the box runs the filter with
                    // an empty query.
                    adapter.getFilter().filter("");
                } else {
                    adapter.getFilter().filter(newText);
                }
                return true;
            }
        });

    }

    private void onSearchOpened(View v) {
        binding.searchLayout.searchContainer.setVisibility(View.GONE);
    }

    private boolean onSearchClosed() {
        binding.searchLayout.searchContainer.setVisibility(View.VISIBLE);
        // Returning false lets SearchView carry out its usual close handling after the container
        // is shown.
        return false;
    }

    public void onSearchIconClicked() {
        // Acts only when the search view is collapsed: it hides the icon container and expands the
        // view, matching what onSearchOpened does for a direct tap.
        if (binding.searchLayout.searchView.isIconified()) {
            binding.searchLayout.searchContainer.setVisibility(View.GONE);
            binding.searchLayout.searchView.setIconified(false);
        }
    }

    public final void resetSearch() {
        // Passing false avoids submitting the empty query; setQuery still fires onQueryTextChange,
        // which clears the adapter filter.
        binding.searchLayout.searchView.setQuery("", false);
        binding.searchLayout.searchView.clearFocus();
        binding.searchLayout.searchView.setIconified(true);
    }

    public void setDoneListener(ActionCallback doneCallback) {
        this.doneCallback = doneCallback;
    }
}
