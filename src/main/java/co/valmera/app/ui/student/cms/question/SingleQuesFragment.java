/*
 * Shows one multiple-choice question, with its optional paragraph and its options list. When
 * editable it offers a mark-for-review toggle; when read-only it shows the time already spent on
 * the question. In editable mode the fragment times the question: the span from startTimer to
 * accumulateDuration is added to the question's stored duration. That happens on pause and resume,
 * and when setQuestion swaps in another question. setQuestion relies on optionsAdapter and
 * binding, which setUp and onCreateView create. Review-flag changes are written into the question
 * object and reported to an optional listener.
 */
package co.valmera.app.ui.student.cms.question;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import co.valmera.app.R;
import co.valmera.app.data.model.cms.question.SingleQuestion;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.utils.DateUtils2;

import co.valmera.app.databinding.FragmentSingleQuesBinding;

import co.valmera.app.ui.student.cms.question.MvpPresenter;
import co.valmera.app.ui.student.cms.question.OptionsAdapter;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

import javax.inject.Inject;

public class SingleQuesFragment extends BaseFragment {

    @Inject
    public MvpPresenter<Object> presenter;

    public OptionsAdapter optionsAdapter;
    /**
     * The model object is changed in place: its duration and its review flag are written here.
     */
    public SingleQuestion question;
    /**
     * startTime is the wall-clock millisecond at the last startTimer call. endTime only holds the
     * moment of the latest accumulateDuration call.
     */
    public long startTime, endTime;
    public QuestionReviewListener reviewListener;
    public boolean isReadOnly;

    public FragmentSingleQuesBinding binding;

    public static SingleQuesFragment newInstance() {
        Bundle args = new Bundle();
        SingleQuesFragment fragment = new SingleQuesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Dereferences question without a null check, so a question must be set first.
     */
    public final void populateViews() {
        if (isReadOnly) {
            binding.layoutTimeTaken.setVisibility(View.VISIBLE);
            binding.layoutMarkReview.setVisibility(View.GONE);
            binding.tvTimeTaken.setText(DateUtils2.formatDuration(question.getDuration()));
        } else {
            binding.layoutTimeTaken.setVisibility(View.GONE);
            binding.layoutMarkReview.setVisibility(View.VISIBLE);
            updateReviewText();
        }

        if (question.getParagraph() == null) {
            binding.layoutParagraph.setVisibility(View.GONE);
        } else {
            binding.layoutParagraph.setVisibility(View.VISIBLE);
            binding.tvParagraph.setText(question.getParagraph().getDescription());
        }

        binding.tvQuestion.setText(question.getQuesText());
        optionsAdapter.clear();
        optionsAdapter.setOptions(question.getOptions());
        optionsAdapter.setQuestion(question);
    }

    /**
     * Example: startTime is 10000, now is 25000 and the stored duration is 5000, which gives a new
     * duration of 20000.
     */
    public void accumulateDuration() {
        if (question != null) {
            endTime = System.currentTimeMillis();
            question.setDuration(question.getDuration() + (endTime - startTime));
        }
    }

    @Override
    public void setUp(View view) {
        // With nested scrolling off, the options list scrolls as part of the outer scroll view.
        ViewCompat.setNestedScrollingEnabled(binding.rvOptions, false);

        optionsAdapter = new OptionsAdapter(getContext(), new ArrayList<>());
        binding.rvOptions.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.rvOptions.setAdapter(optionsAdapter);
        setupClickListeners();
    }

    public void toggleMarkForReview() {
        if (question != null) {
            // The toggle flips the flag on the shared question object. The listener is notified
            // before the label is refreshed.
            question.setMarkedForReview(!question.isMarkedForReview());
            if (reviewListener != null) {
                reviewListener.onMarkedForReviewChanged();
            }
            updateReviewText();
        }
    }

    public void setQuestion(SingleQuestion question, boolean isReadOnly) {

        this.isReadOnly = isReadOnly;
        // This must happen before question is reassigned, so the elapsed time is credited to the
        // outgoing question and not to the new one.
        if (!isReadOnly) {
            accumulateDuration();
        }
        this.question = question;
        // The read-only mode is set before populateViews hands the options to the adapter.
        optionsAdapter.setReadOnly(isReadOnly);
        populateViews();

        if (!isReadOnly) {
            // This opens a fresh timing span for the newly shown question.
            startTimer();
        }

        // Each new question starts scrolled to the top.
        binding.scrollView.scrollTo(0,0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSingleQuesBinding.inflate(getLayoutInflater(), container, false);
        injectDependencies();
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // This detaches the presenter that injectDependencies attached in onCreateView.
            presenter.onDetach();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Pause closes the timing span and onResume opens a new one, so time spent in the
        // background is not counted.
        if (!isReadOnly) {
            accumulateDuration();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isReadOnly) {
            startTimer();
        }
    }

    public void startTimer() {
        if (question != null) {
            startTime = System.currentTimeMillis();
        }
    }

    public void setReviewListener(QuestionReviewListener reviewListener) {
        this.reviewListener = reviewListener;
    }

    public final void setupClickListeners() {
        binding.layoutMarkReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMarkForReview();
            }
        });
    }

    public final void injectDependencies() {
        // Injection must come first because presenter stays null until it runs.
        getActivityComponent().inject(this);
        presenter.attachView(this);
    }

    public final void updateReviewText() {
        if (question != null) {
            if (question.isMarkedForReview()) {
                binding.tvReview.setText(R.string.marked_for_review);
            } else {
                binding.tvReview.setText(R.string.fragment_single_ques_tv_review_text);
            }
        }
    }

    /**
     * The host is told when a question's review flag changes.
     */
    public interface QuestionReviewListener {
        void onMarkedForReviewChanged();
    }
}
