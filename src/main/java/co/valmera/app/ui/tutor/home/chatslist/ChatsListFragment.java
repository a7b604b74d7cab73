/*
 * Runs the chat home screen: a vertical list of conversations plus horizontal rows of groups and
 * of conversations with tutors, all filled by an injected presenter that calls back through the
 * ChatsListView methods. Each list pages itself: a scroll listener asks the presenter for the next
 * page once the last item is visible and no load is in flight. Search text from the local
 * SearchView or from the home screen goes through one debounced PublishSubject into
 * fetchConversations. Socket events from the application-wide stream are moved onto a main-looper
 * Handler and patch the adapters in place. initViews must run before setUp, because setUp adds its
 * socket subscription to the CompositeDisposable that initViews creates.
 */
package co.valmera.app.ui.tutor.home.chatslist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.utils.socket.ChatSocketHelper;

import co.valmera.app.utils.ViewUtils;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.BottomSheetOption;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.ConversationModelV2;
import co.valmera.app.data.model.chatV2.TutorListItemModel;
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent;
import co.valmera.app.data.model.chatV2.events.ConversationSocketEvent;
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent;
import co.valmera.app.data.model.chatV2.events.OnlineOfflineSocketEvent;
import co.valmera.app.data.model.chatV2.events.TypingSocketEvent;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.base.BaseHomeActivity;
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.ImageUtils;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import co.valmera.app.databinding.ChatsListBinding;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import co.valmera.app.utils.DeeplinkNavigator;
import co.valmera.app.utils.ErrorLogger;

import co.valmera.app.utils.analytics.Analytics;

import co.valmera.app.data.model.chatV2.events.GroupCreatedEvent;


/**
 * Receives presenter results as ChatsListView and conversation clicks from its adapters as
 * ConversationsAdapter.Listener, so all three lists report back to this one object.
 */
public class ChatsListFragment extends BaseFragment implements ChatsListView, ConversationsAdapter.Listener {
    public static final String TAG = ChatsListFragment.class.getSimpleName();
    /**
     * Set in onAttach, which throws if the host context does not implement FragmentListener;
     * onResume asks it whether a refresh is needed.
     */
    public FragmentListener fragmentListener;
    /**
     * Main vertical list, created in setUp only for non-guest users; socket handlers and paging
     * both work on it.
     */
    public ConversationsAdapter chatsAdapter;
    /**
     * First help video whose type matches the chat permission; while it stays null the help banner
     * is hidden.
     */
    public HelpVideoData helpVideo = null;
    /**
     * Holds the search debounce subscription and the socket event subscription; initViews replaces
     * it and onDestroy disposes it.
     */
    public CompositeDisposable disposable = null;
    /**
     * Id of the conversation last opened from this list, passed to addOrUpdateConversation on
     * new-message events and cleared on every resume.
     */
    public String selectedConversationId;
    /**
     * Carries raw search strings from both search sources; created fresh in initViews and
     * debounced there.
     */
    public PublishSubject<String> searchSubject = null;
    public ChatsListBinding binding;
    /**
     * Defaults to 1 and is overwritten from the arguments in onAttach; value 2 swaps the
     * empty-state texts for tutors and suppresses the help video.
     */
    public int conversationType = 1;
    public ConversationsAdapter groupsAdapter;
    public ConversationsAdapter tutorsAdapter;
    /**
     * One shared reset task, so each typing event cancels and reschedules the same instance.
     */
    public TypingTimerTask typingTask = new TypingTimerTask();
    /**
     * Bound to the main looper so socket callbacks, which may arrive off the UI thread, touch
     * views only on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public BottomSheetDialog bottomSheetDialog;
    /**
     * Copied from the first non-empty option list; later lists only toggle the create button and
     * do not rebuild the sheet.
     */
    public ArrayList<BottomSheetOption> bottomSheetOptions;
    /**
     * Taken from the application in onAttach and again in onResume, then connected with the
     * presenter's socket token and user id.
     */
    public ChatSocketHelper chatSocketHelper;

    @Inject
    public ChatsListPresenter<ChatsListView> presenter;

    /**
     * The flag is stored as TO_PERFORM_API_WORK; onAttach copies it into toPerformApiWork, and
     * when true setUp loads data right away instead of waiting for the tab to become visible.
     */
    public static ChatsListFragment newInstance(boolean b) {
        Bundle args = new Bundle();
        ChatsListFragment fragment = new ChatsListFragment();
        args.putBoolean("TO_PERFORM_API_WORK", b);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the message is stored here, so onAttach falls back to false for the API flag and to
     * type 1 for the conversation type.
     */
    public static ChatsListFragment newInstanceForMessage(DbMessage message) {
        Bundle args = new Bundle();
        args.putParcelable("param_message", message);
        ChatsListFragment fragment = new ChatsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reuses newInstance so the Bundle already exists; the conversation type is read back in
     * onAttach with 1 as its default.
     */
    public static ChatsListFragment newInstanceWithType(boolean b, int conversationType) {
        final ChatsListFragment fragment = newInstance(b);
        if (fragment.getArguments() != null) {
            fragment.getArguments().putInt("EXTRA_COVERSATION_TYPE", conversationType);
        }
        return fragment;
    }

    @Override
    public void onPermissionResult(final int requestCode, final boolean isGranted) {
        // Request code 1 is the camera/storage request; only a denial gives feedback, a grant
        // needs no action.
        if (requestCode == 1) {
            if (!isGranted) {
                showToast(getString(R.string.camera_storage_permission_required_for_chat));
            }
        }
    }

    /**
     * Acts only while the search view is collapsed, hiding the title row so the expanded field
     * gets the space.
     */
    public void exapandSearch() {
        if (binding.searchView.isIconified()) {
            binding.llTitle.setVisibility(View.GONE);
            binding.searchView.setIconified(false);
        }
    }

    public final void setupSearchButton() {
        binding.ivSearch.setOnClickListener(view -> exapandSearch());
    }

    /**
     * Restores the title row; returning false leaves the SearchView to perform its own default
     * close.
     */
    private boolean onSearchClosed() {
        binding.llTitle.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Sends the conversation, an online flag (isOnline() of 1 becomes true, anything else false)
     * and a participant built from the conversation's name and image; result code 6022 brings the
     * outcome back to onActivityResult.
     */
    @Override
    public void openConversation(Conversation conversation) {
        selectedConversationId = conversation.getConversationId();
        Intent conversationIntent = new Intent(getBaseActivity(), ChatWindowActivity.class);
        conversationIntent.putExtra("Conversation_Parcel", conversation);
        conversationIntent.putExtra("PARAM_IS_ONLINE", conversation.isOnline() == 1);
        DbParticipant tutor = new DbParticipant();
        tutor.setImageUrl(conversation.getConversationImage());
        tutor.setName(conversation.getConversationName());
        conversationIntent.putExtra("Participant_Parcel", tutor);
        conversationIntent.putExtra("PARAM_CONVERSATION_ID", conversation.getConversationId());
        startActivityForResult(conversationIntent, 6022);
    }

    @Override
    public void onConversationUpdated(Conversation conversation) {
        if (chatsAdapter != null && conversation != null) {
            chatsAdapter.updateConversation(conversation);
        }
    }

    /**
     * Fills the horizontal tutors row, not the main chats list. The loading flag is cleared first
     * so the row's scroll listener may request the next page; a refresh empties the row before
     * appending, and the whole section hides when the row ends up with zero items.
     */
    @Override
    public void onConversationsLoaded(boolean isRefresh, ArrayList<Conversation> conversations, final String noSubtitle) {
        this.presenter.setTutorsLoading(false);
        if (isRefresh) {
            tutorsAdapter.clear();
        }
        if (!TextUtils.isEmpty(noSubtitle))
            binding.tvTutorsTitle.setText(noSubtitle);
        tutorsAdapter.addConversations(conversations);
        if (tutorsAdapter.getItemCount() == 0)
            binding.llTutors.setVisibility(View.GONE);
        else binding.llTutors.setVisibility(View.VISIBLE);

    }

    @Override
    public void onGroupsLoaded(boolean refresh, ArrayList<Conversation> conversation, final String noSubtitle) {
        this.presenter.setGroupsLoading(false);
        if (refresh)
            groupsAdapter.clear();
        groupsAdapter.addConversations(conversation);
        if (!TextUtils.isEmpty(noSubtitle))
            binding.tvGroupsTitle.setText(noSubtitle);
        if (groupsAdapter.getItemCount() == 0)
            binding.llGroups.setVisibility(View.GONE);
        else binding.llGroups.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the tutor picker with the name stored in the data manager, loading the image only when
     * a name is stored; tapping the picker opens a popup built from the items passed here.
     */
    @Override
    public void onTutorsLoaded(List<TutorListItemModel> items) {
        if (presenter.getDataManager().getSelectedTutorName() != null) {
            binding.tvTutorName.setText(presenter.getDataManager().getSelectedTutorName());
            ImageUtils.loadImage(binding.ivTutorImage, presenter.getDataManager().getSelectedTutorImage());
        } else binding.tvTutorName.setText(presenter.getDataManager().getSelectedTutorName());

        binding.llTutorSelection.setVisibility(View.VISIBLE);
        binding.llSelectTutor.setOnClickListener(view -> showTutorPopupFromClick(items, view));
    }

    private void showTutorPopupFromClick(List list, View view) {
        showTutorPopup(list, view);
    }

    /**
     * Adds one menu entry per tutor, labelled with its name, each bound to its own item so
     * selection does not depend on menu position.
     */
    public void showTutorPopup(List<TutorListItemModel> items, View view) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        for (TutorListItemModel item : items) {
            popupMenu.getMenu().add(item.getName()).setOnMenuItemClickListener(menuItem -> onTutorSelected(item, menuItem));
        }
        popupMenu.show();
    }

    /**
     * showRefreshing comes first because refreshConversations only proceeds while the refresh
     * indicator is showing. All four tutor fields are saved before the refresh is requested, then
     * the socket is disconnected and reconnected with the presenter's token and user id; returning
     * true marks the click as consumed.
     */
    private boolean onTutorSelected(TutorListItemModel item, MenuItem menuItem) {
        showRefreshing();
        presenter.getDataManager().setSelectedTutorId(item.getTutorId());
        presenter.getDataManager().setSelectedTutorItemId(item.getId());
        presenter.getDataManager().setSelectedTutorImage(item.getImageUrl());
        presenter.getDataManager().setSelectedTutorName(item.getName());
        refreshConversations();
        binding.tvTutorName.setText(item.getName());
        ImageUtils.loadImage(binding.ivTutorImage, item.getImageUrl());
        chatSocketHelper.disconnect();
        chatSocketHelper.connect(presenter.getSocketToken(), presenter.getSocketUserId());
        return true;
    }

    @Override
    public void onBottomSheetOptions(ArrayList<BottomSheetOption> list) {
        if (list != null && list.size() > 0) {
            binding.fabCreate.show();
            if (bottomSheetOptions == null) {
                bottomSheetOptions = new ArrayList<>(list);
                setupBottomSheet();
            }
        } else binding.fabCreate.hide();
    }

    /**
     * Sends the user to the login/registration screen with the guest role.
     */
    public final void openGuestLogin() {
        DeeplinkModel deeplinkModel = new DeeplinkModel();
        deeplinkModel.setScreen("UTIL_LOGIN_REGISTRATION");
        deeplinkModel.setParamOne("level_0");
        DeeplinkNavigator.INSTANCE.openDeeplink(requireContext(), deeplinkModel, AppConstants.UserRole.GUEST.getValue());
    }

    @Override
    public void onChatsLoaded(final boolean isRefresh, ConversationModelV2.ConversationResponse response, final String message) {
        presenter.setChatsLoading(false);
        if (isRefresh) {
            chatsAdapter.clear();
        }
        if (response.getConversationList() != null)
            chatsAdapter.addConversations(response.getConversationList());
        if (!TextUtils.isEmpty(message))
            binding.tvChatsTitle.setText(message);

        if (response.getStudentGroups() != null && !TextUtils.isEmpty(response.getStudentGroups().getTitle())) {
            binding.tvStudentGroups.setVisibility(View.VISIBLE);
            binding.tvStudentGroups.setText(response.getStudentGroups().getTitle());
            binding.tvStudentGroups.setOnClickListener(view -> {
                if(response.getStudentGroups().getDeeplink() != null) {
                    DeeplinkNavigator.INSTANCE.openDeeplink(requireContext(), response.getStudentGroups().getDeeplink(), null);
                }
            });
        }

        if (chatsAdapter.getItemCount() <= 0) setEmptyStateVisible(true);
        else setEmptyStateVisible(false);

    }

    @Override
    public void loadData() {
        if (presenter == null)
            return;

        if (!isDataLoaded()) {
            presenter.fetchConversations(true, "");
            presenter.fetchGroups(true);
            presenter.fetchTutors(true);
        }
        setDataLoaded(true);
    }

    /**
     * Builds the options sheet once; the create button's click listener is attached only here, so
     * the button does nothing until options have arrived.
     */
    public final void setupBottomSheet() {
        if (bottomSheetDialog == null) {
            bottomSheetDialog = new BottomSheetDialog(requireActivity());
            View sheetView = requireActivity().getLayoutInflater().inflate(R.layout.layout_bottom_sheet_options, null, false);

            RecyclerView rvOptions = sheetView.findViewById(R.id.rvBottomSheetOptions);
            rvOptions.setLayoutManager(new LinearLayoutManager(requireContext()));
            rvOptions.setAdapter(new BottomSheetOptionsAdapter(bottomSheetOptions, new BottomSheetOptionsAdapter.OptionClickListener() {
                @Override
                public void onDeeplinkSelected(DeeplinkModel deeplinkModel) {
                    // A null deeplink is ignored and the sheet stays open; a valid one navigates
                    // and then dismisses.
                    if (deeplinkModel != null) {
                        DeeplinkNavigator.INSTANCE.openDeeplink(requireContext(), deeplinkModel, null);
                        bottomSheetDialog.dismiss();
                    }
                }
            }));
            ((TextView) sheetView.findViewById(R.id.tvCancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheetDialog.dismiss();
                }
            });

            bottomSheetDialog.setContentView(sheetView);

            binding.fabCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An analytics failure is logged and swallowed so the sheet still opens.
                    try {
                        logAnalyticsEvent("chat_plus_icon_click");
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                    bottomSheetDialog.show();
                }
            });
        }
    }

    /**
     * Every event carries screen_name "chat"; tutor users also get their tutor id.
     */
    public final void logAnalyticsEvent(String eventName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("screen_name", "chat");
        if (presenter.isTutor()) {
            params.put("tutor_id", presenter.getDataManager().getTutorId());
        }
        Analytics.INSTANCE.trackEvent(eventName, params, requireContext());
    }

    @Override
    public void onDestroy() {
        // Subscriptions are disposed before the presenter is detached, so no late search or socket
        // event reaches a detached presenter.
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();

        if (presenter != null)
            presenter.onDetach();
        super.onDestroy();
    }

    /**
     * Reloads all three lists unfiltered, but only when the current query is empty; a non-empty
     * query keeps the filtered results.
     */
    public void clearSearchIfEmpty() {
        if (presenter != null && binding.searchView != null
                && ViewUtils.isNullOrEmpty(binding.searchView.getQuery().toString())) {
            presenter.fetchConversations(true, "");
            presenter.fetchGroups(true);
            presenter.fetchTutors(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter.isGuest()) return;
        if (isDataLoaded() && fragmentListener.isRefreshNeeded()) {
            registerHomeTabListener();
        }
        selectedConversationId = null;
        presenter.fetchGroups(true);
        presenter.fetchTutors(true);
        chatSocketHelper = ((ValmeraApplication) requireActivity().getApplication()).getChatSocketHelper();
        chatSocketHelper.connect(presenter.getSocketToken(), presenter.getSocketUserId());
    }

    /**
     * Any exception while casting the host or setting the filter is logged rather than thrown, so
     * a host that is not a home activity leaves search unhooked.
     */
    public void registerHomeTabListener() {
        try {
            ((BaseHomeActivity) getActivity()).setSearchFilter((tabName, searchText) -> onHomeTabSelected(tabName, searchText));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Search text typed on the home screen feeds the same debounced subject as the local
     * SearchView, so both paths behave the same.
     */
    private void onHomeTabSelected(String tabName, String searchText) {
        // only handle events for Chats tab here
        if (!tabName.equals(getString(R.string.view_pager_home_chats))) {
            return;
        }
        searchSubject.onNext(searchText);
    }

    /**
     * Code 169 with OK refetches chats with the current query. Code 6022 with OK refreshes just
     * the one conversation when the chat window set the update extra, otherwise refetches the
     * whole list; cancelled results change nothing.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 169:
                if (resultCode == Activity.RESULT_OK) {
                    presenter.fetchConversations(true, binding.searchView.getQuery().toString());
                }
                break;
            case 6022:
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("EXT_TO_UPDATE_CONVERSTAION"))
                    presenter.refreshConversation(data.getStringExtra("PARAM_CONVERSATION_ID"));
                else if (resultCode == Activity.RESULT_OK)
                    presenter.fetchConversations(true, binding.searchView.getQuery().toString());
                break;
            default:
                break;
        }
    }

    public void onEmptyHook() {

    }

    /** The home shows this tab: it listens to the home's search and loads once. */
    public void onTabSelected() {
        registerHomeTabListener();
        // loadData also guards on the loaded flag, so a tab that is selected repeatedly triggers
        // the first fetch only once.
        if (!isDataLoaded()) loadData();
    }

    /** The home's add button on this tab opens the create options. */
    public void onAddClicked() {
        // Does nothing until onBottomSheetOptions has built the sheet.
        if (bottomSheetDialog != null) bottomSheetDialog.show();
    }

    /** Reloads the three lists with the current search. */
    public void refreshList() {
        // Guards calls made before the view exists or before injection.
        if (presenter == null || binding == null) return;
        presenter.fetchConversations(true, binding.searchView.getQuery().toString());
        presenter.fetchGroups(true);
        presenter.fetchTutors(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        chatSocketHelper = ((ValmeraApplication) context.getApplicationContext()).getChatSocketHelper();
        if (context instanceof FragmentListener) {
            fragmentListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        if (getArguments() != null) {
            toPerformApiWork = getArguments().getBoolean("TO_PERFORM_API_WORK", false);
            conversationType = getArguments().getInt("EXTRA_COVERSATION_TYPE", 1);
        }
    }

    public void setEmptyStateVisible(boolean visible) {
        if (visible)
            binding.llEmptyState.setVisibility(View.VISIBLE);
        else binding.llEmptyState.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ChatsListBinding.inflate(inflater, container, false);
        initViews(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void hideRefreshing() {
        binding.swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showRefreshing() {
        binding.swipeRefreshLayout.setRefreshing(true);
    }

    /**
     * Ready means the indicator is not spinning; refreshConversations uses the opposite state as
     * its go signal.
     */
    @Override
    public boolean isSwipeRefreshReady() {
        return binding.swipeRefreshLayout != null && !binding.swipeRefreshLayout.isRefreshing();
    }

    /**
     * Injects, attaches this view and passes the conversation type before anything else uses the
     * presenter. Any earlier disposable is disposed so subscriptions from a previous view stop.
     * With the 750 ms debounce, typing "a", "ab", "abc" quickly delivers only "abc", 750 ms after
     * the last keystroke.
     */
    public final void initViews(View view) {
        getActivityComponent().inject(this);
        presenter.attachView(this);
        presenter.setConversationType(conversationType);
        searchSubject = PublishSubject.create();
        if (disposable != null) disposable.dispose();
        disposable = new CompositeDisposable();
        disposable.add(searchSubject.debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    searchConversations(s);
                }, Throwable::printStackTrace));
    }

    @Override
    public void showTag(final String tag) {
        if (!TextUtils.isEmpty(tag)) {
            if (binding.tvTag.getVisibility() == View.GONE) {
                binding.tvTag.setVisibility(View.VISIBLE);
            }
            binding.tvTag.setText(tag);
        }
    }

    @Override
    public void setUp(View view) {
        if (presenter.isGuest()) {
            view.findViewById(R.id.tv_sub_title).setVisibility(View.GONE);
            view.findViewById(R.id.llMessagesHeader).setVisibility(View.GONE);
            view.findViewById(R.id.tvEmptyTitle).setVisibility(View.GONE);
            view.findViewById(R.id.bt_signup).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_nochat_common).setVisibility(View.GONE);
            view.findViewById(R.id.iv_nochat_guest).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bt_signup).setOnClickListener(view1 -> onSignupClick(view1));
            binding.llHeader.setVisibility(View.GONE);
            binding.swipeRefreshLayout.setEnabled(false);
            return;
        }
        if (!presenter.isTutor()) {
            view.findViewById(R.id.tv_sub_title).setVisibility(View.GONE);
        } else {
            if (presenter.hasMultipleTutors() && ViewUtils.isNullOrEmpty(presenter.getDataManager().getSelectedTutorId())
                    && ViewUtils.isNullOrEmpty(presenter.getDataManager().getSelectedTutorItemId())) {
                presenter.fetchTutorList();
            }
            if (conversationType == 2) {
                ((TextView) view.findViewById(R.id.tvEmptyTitle)).setText(R.string.no_student_group_yet);
                ((TextView) view.findViewById(R.id.tv_sub_title)).setText(R.string.students_will_be_able_to_create_study_group);
            }
        }

        setupGroupsAdapter();
        setupTutorsAdapter();

        binding.rvChats.setHasFixedSize(true);
        binding.rvChats.setLayoutManager(new LinearLayoutManager(getActivity()));
        chatsAdapter = new ConversationsAdapter(requireActivity(), new ArrayList<>(), this, new ConversationAdapterFactory.VerticalFactory());
        binding.rvChats.setAdapter(chatsAdapter);

        binding.rvChats.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getLayoutManager() != null) {
                    // Paging trigger: with 20 items, last visible position 19 gives 19 + 1 == 20,
                    // so the next page is requested if none is loading and more exist; the current
                    // query is passed so paging continues the same search.
                    int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    if (((lastPosition + 1) == binding.rvChats.getAdapter().getItemCount()) && !presenter.isChatsLoading()) {
                        if (presenter.hasMoreChats()) {
                            presenter.fetchConversations(false, binding.searchView.getQuery().toString());
                        }
                    }
                }
            }
        });

        // A swipe sets the indicator spinning before this runs, which is what lets
        // refreshConversations pass its guard.
        binding.swipeRefreshLayout.setOnRefreshListener(this::refreshConversations);

        setupSearchView();
        setupHelpVideo();

        // Every event type is checked independently, so an event matching several types gets every
        // matching handler. The subscription lives in the shared disposable and ends in onDestroy.
        disposable.add(((ValmeraApplication) requireActivity().getApplicationContext()).getSocketEvents()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseSocketEvent>() {
                    @Override
                    public void accept(BaseSocketEvent baseSocketEvent) throws Exception {
                        if (baseSocketEvent instanceof ConversationSocketEvent) {
                            ConversationSocketEvent conversationSocketEvent = (ConversationSocketEvent) baseSocketEvent;
                            processConversationEvent(conversationSocketEvent);
                        }
                        if (baseSocketEvent instanceof TypingSocketEvent) {
                            TypingSocketEvent typingSocketEvent = (TypingSocketEvent) baseSocketEvent;
                            dispatchTypingEvent(typingSocketEvent);
                        }
                        if (baseSocketEvent instanceof OnlineOfflineSocketEvent) {
                            OnlineOfflineSocketEvent onlineOfflineSocketEvent = (OnlineOfflineSocketEvent) baseSocketEvent;
                            dispatchOnlineOfflineEvent(onlineOfflineSocketEvent);
                        }
                        if (baseSocketEvent instanceof GroupCreatedEvent) {
                            GroupCreatedEvent groupCreatedEvent = (GroupCreatedEvent) baseSocketEvent;
                            // The list refresh waits one second; showRefreshing runs before it so
                            // refreshConversations passes its guard. The new group's chat window
                            // opens immediately, independent of that refresh.
                            handler.postDelayed(() -> {
                                showRefreshing();
                                refreshConversations();
                            }, 1000);
                            showToast(getString(R.string.group_created_successfully));
                            startActivity(new Intent(requireActivity(), ChatWindowActivity.class)
                                    .putExtra("PARAM_CONVERSATION_ID", groupCreatedEvent.getConversationId()));
                        }
                        if (baseSocketEvent instanceof MessageSocketEvent) {
                            MessageSocketEvent messageSocketEvent = (MessageSocketEvent) baseSocketEvent;
                            dispatchMessageEvent(messageSocketEvent);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Stream errors are only logged at debug level; no retry is made.
                        Log.d(TAG, throwable.getMessage());
                    }
                }));

        new Handler();
        // Loads when the arguments requested it, or when the fragment is already visible and has
        // not loaded yet.
        if (toPerformApiWork || (isVisible() && !isDataLoaded()))
            loadData();

        setupSearchButton();
    }

    public final void setupGroupsAdapter() {
        // Horizontal groups row with the same last-item paging rule as the chats list, driven by
        // the presenter's group flags.
        groupsAdapter = new ConversationsAdapter(requireContext(), new ArrayList<>(0), this, new ConversationAdapterFactory.HorizontalFactory());
        binding.rvGroups.setAdapter(groupsAdapter);
        binding.rvGroups.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        binding.rvGroups.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getLayoutManager() != null) {
                    int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    if (((lastPosition + 1) == binding.rvGroups.getAdapter().getItemCount()) && !presenter.isGroupsLoading()) {
                        if (presenter.hasMoreGroups()) {
                            presenter.fetchGroups(false);
                        }
                    }
                }
            }
        });
    }

    public final void setupTutorsAdapter() {
        // Horizontal tutors row; pages the same way using the tutor loading and has-more flags.
        tutorsAdapter = new ConversationsAdapter(requireContext(), new ArrayList<>(0), this, new ConversationAdapterFactory.HorizontalFactory());
        binding.rvTutors.setAdapter(tutorsAdapter);
        binding.rvTutors.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        binding.rvTutors.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getLayoutManager() != null) {
                    int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    if (((lastPosition + 1) == binding.rvTutors.getAdapter().getItemCount()) && !presenter.isTutorsLoading()) {
                        if (presenter.hasMoreTutors()) {
                            presenter.fetchTutors(false);
                        }
                    }
                }
            }
        });
    }

    private void onSignupClick(View view) {
        openGuestLogin();
    }

    /**
     * Type 2 shows no help video. The first non-null video whose type equals the chat permission
     * is kept; the banner is visible only if one was found and the user is a tutor, and its click
     * listener is set whenever the list exists.
     */
    public final void setupHelpVideo() {
        if (conversationType == 2) {
            return;
        }
        if (presenter.getHelpVideos() != null) {
            List<HelpVideoData> helpVideoList = presenter.getHelpVideos();
            for (HelpVideoData videoData : helpVideoList) {
                if (videoData != null && videoData.getType().equals(AppConstants.TutorPermission.CHAT.getValue())) {
                    helpVideo = videoData;
                    break;
                }
            }
            if (helpVideo != null && presenter.isTutor()) {
                binding.layoutHelpVideo.getRoot().setVisibility(View.VISIBLE);
                binding.layoutHelpVideo.tvHelpText.setText(helpVideo.getButtonText());
            } else binding.layoutHelpVideo.getRoot().setVisibility(View.GONE);

            binding.layoutHelpVideo.getRoot().setOnClickListener(view -> openHelpVideo(view));
        }
    }

    public final void setupSearchView() {
        // Paints the internal search plate white.
        binding.searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));
        binding.searchView.setOnSearchClickListener(view -> {
            // Lifts the width cap so the expanded search spans the row while the title is hidden.
            binding.searchView.setMaxWidth(Integer.MAX_VALUE);
            binding.llTitle.setVisibility(View.GONE);
        });
        binding.searchView.setOnCloseListener(() -> {
            return onSearchClosed();
        });
        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every text change, including clearing the field, is pushed into the debounced
                // subject; submit returns false and leaves the default behaviour.
                searchSubject.onNext(s);
                return true;
            }
        });

    }

    private void openHelpVideo(View view) {
        DeeplinkNavigator.INSTANCE.openHelpVideo(getActivity(), helpVideo);
    }

    /**
     * Proceeds only once data has loaded and while the refresh indicator is spinning. All three
     * lists reload with an empty query, and the search view is collapsed to match the unfiltered
     * results.
     */
    public final void refreshConversations() {
        if (!isDataLoaded() || isSwipeRefreshReady()) {
            return;
        }

        presenter.fetchConversations(true, "");
        presenter.fetchGroups(true);
        presenter.fetchTutors(true);
        if (binding.searchView != null) {
            binding.searchView.setIconified(true);
        }
    }

    /**
     * Types are compared case-insensitively and each action is posted to the main handler. "add"
     * needs a conversation: if the current user wrote its last message, its unread count becomes
     * zero, it is merged into the chats list and a "receive" status is sent for that message.
     * "permissions" replaces the stored conversation. "delete" needs only an id and removes it
     * from groups and chats, but not from tutors.
     */
    public final void processConversationEvent(final ConversationSocketEvent event) {
        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("add") && event.getConversation() != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (event.getConversation().getLastMessageDetails().getLastMessageCreatedBy() ==
                            presenter.getDataManager().getUserId()) {
                        event.getConversation().setUnreadMessageCount(0);
                    }
                    chatsAdapter.addOrUpdateConversation(event.getConversation(), selectedConversationId);
                    chatSocketHelper.sendMessageStatus(
                            event.getConversation().getConversationId(),
                            event.getConversation().getLastMessageDetails().getLastMessageId(),
                            "receive"
                    );
                    if (chatsAdapter != null)
                        setEmptyStateVisible(chatsAdapter.getItemCount() <= 0 ? true : false);
                }
            });
        }
        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("permissions") && event.getConversation() != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    chatsAdapter.updateConversation(event.getConversation());
                    if (chatsAdapter.getItemCount() <= 0)
                        setEmptyStateVisible(true);
                    else setEmptyStateVisible(false);
                }
            });
        }
        if (!TextUtils.isEmpty(event.getType()) && event.getType().equalsIgnoreCase("delete")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    groupsAdapter.removeConversation(event.getConversationId());
                    chatsAdapter.removeConversation(event.getConversationId());
                }
            });
        }
    }

    public final void dispatchMessageEvent(final MessageSocketEvent messageSocketEvent) {
        // Posted so the adapter, which the socket thread must not touch, is updated on the main
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                chatsAdapter.onMessageEvent(messageSocketEvent);
            }
        });
    }

    /**
     * Shows typing at once, then cancels the pending reset and schedules it again 3000 ms later.
     * Events at 0 s and 2 s clear the indicator at 5 s; the reset carries only the most recent
     * event.
     */
    public final void dispatchTypingEvent(final TypingSocketEvent typingSocketEvent) {
        handler.post(() -> showTyping(typingSocketEvent));
        handler.removeCallbacks(typingTask);
        typingTask.setTypingEvent(typingSocketEvent);
        handler.postDelayed(typingTask, 3000);
    }

    private void showTyping(final TypingSocketEvent typingSocketEvent) {
        chatsAdapter.setTyping(typingSocketEvent, true);
    }

    /**
     * Updates the online status in the groups row and the chats list; the tutors row is not
     * updated.
     */
    public final void dispatchOnlineOfflineEvent(final OnlineOfflineSocketEvent socketEvent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                groupsAdapter.updateOnlineStatus(socketEvent);
                chatsAdapter.updateOnlineStatus(socketEvent);
            }
        });
    }

    /**
     * Declared with throws so it can be called from the subscription lambda; always fetches the
     * first page of results.
     */
    private void searchConversations(String query) throws Exception {
        presenter.fetchConversations(true, query);
    }

    /**
     * Used only as a Runnable posted to the main handler, so run executes on the UI thread.
     */
    public class TypingTimerTask extends TimerTask {
        public TypingSocketEvent typingEvent;

        public void setTypingEvent(TypingSocketEvent typingEvent) {
            this.typingEvent = typingEvent;
        }

        @Override
        public void run() {
            // Clears the indicator for whichever event was stored last.
            chatsAdapter.setTyping(typingEvent, false);
        }
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface FragmentListener {
        boolean isRefreshNeeded();
    }
}
