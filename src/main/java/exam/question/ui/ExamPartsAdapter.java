/*
 * Lists an exam's parts, optionally preceded by one row that opens the exam's question file. When
 * hasFileRow is set, position 0 is the file row (view type 0) and every part sits one position
 * later, so binding and clicks subtract that offset. showResults switches between a clickable
 * progress card and a results card that takes no clicks. Clicks reach the PartListener as
 * onPartClick with the part index, or as onFileClick.
 */
package exam.question.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.ui.widgets.stv.SpannableTextView;

import exam.model.ExamPart;

import app.util.AppUtils;

import java.util.List;

public class ExamPartsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public List<ExamPart> parts;
    public PartListener listener;
    public boolean showResults;
    public boolean hasFileRow;

    public ExamPartsAdapter(Context context, List<ExamPart> parts, PartListener listener, boolean showResults, boolean hasFileRow) {
        this.context = context;
        this.parts = parts;
        this.listener = listener;
        this.showResults = showResults;
        this.hasFileRow = hasFileRow;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // View type 0 is the file row. Every other row is a part, inflated from the results layout
        // or the progress layout according to showResults.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exampart_file_row, parent, false);
            return new FileRowHolder(view, listener, hasFileRow);
        } else if (showResults) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exampart_result_card_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exampart_card_item, parent, false);
        }
        // The holder gets an offset of 1 when there is a file row and 0 otherwise, which it uses
        // to turn adapter positions back into part indexes.
        return new PartHolder(view, listener, parts, showResults, hasFileRow ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The file row has no data to bind.
        if (getItemViewType(position) == 0) return;
        // Example: with a file row, position 3 binds parts.get(2).
        ExamPart part = parts.get(position - (hasFileRow ? 1 : 0));
        PartHolder partHolder = (PartHolder) holder;
        partHolder.nameView.setText(part.title);
        AppUtils.setSpannedText(partHolder.ratioView, context.getString(R.string.exampart_ratio, part.ratio), false);
        AppUtils.setSpannedText(partHolder.questionCountView, context.getString(R.string.exampart_questions_count, part.questionsCount), false);
        int count = part.questionsCount;
        int answered = part.userAnswersCount;
        int unanswered = count - answered;
        if (showResults) {
            SpannableTextView targetView;
            String text;
            // Type-1 parts show correct, incorrect and unanswered counts. Other types show only
            // the answered count, written into the correct-count view.
            if (part.type == 1) {
                AppUtils.setSpannedText(partHolder.correctView, context.getString(R.string.exampart_correct_count, part.userExamPart.correctAnswers), true);
                AppUtils.setSpannedText(partHolder.incorrectView, context.getString(R.string.exampart_incorrect_count, part.userExamPart.incorrectAnswers), true);
                targetView = partHolder.unansweredView;
                text = context.getString(R.string.exampart_unanswered_count, unanswered);
            } else {
                targetView = partHolder.correctView;
                text = context.getString(R.string.exampart_answered_count, answered);
            }
            AppUtils.setSpannedText(targetView, text, true);
            AppUtils.setSpannedText(partHolder.scoreView, context.getString(R.string.exampart_user_score, part.userExamPart.score), true);
        } else {
            int color;
            // Nothing answered is gray, everything answered uses the main alt color, and partly
            // answered uses the accent alt color. With 10 questions and 4 answered, 6 are
            // unanswered, giving accent alt. A part with 0 questions passes the first test and is
            // gray.
            if (unanswered == count) {
                color = R.color.theme_fg_gray;
            } else if (unanswered == 0) {
                color = R.color.theme_main_alt;
            } else {
                color = R.color.theme_accent_alt;
            }
            partHolder.answeredView.setTextColor(context.getResources().getColor(color));
            AppUtils.setSpannedText(partHolder.answeredView, context.getString(R.string.exampart_answered_count, part.userAnswersCount), false);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row when there is a file row, plus every part. A null parts list counts as no
        // parts.
        return (hasFileRow ? 1 : 0) + (parts != null ? parts.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0, and only when there is a file row, is type 0.
        if (!hasFileRow || position > 0) return 1;
        return 0;
    }

    public static class PartHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameView;
        public SpannableTextView ratioView, questionCountView, correctView, incorrectView, scoreView, unansweredView, answeredView;
        public PartListener listener;
        public int partOffset;

        public PartHolder(View view, PartListener listener, List<ExamPart> parts, boolean showResults, int partOffset) {
            super(view);
            this.partOffset = partOffset;
            nameView = view.findViewById(R.id.exampart_name);
            ratioView = view.findViewById(R.id.exampart_ratio);
            questionCountView = view.findViewById(R.id.exampart_questions_count);
            // Results cards bind their count and score views and take no clicks. Progress cards
            // bind the answered view and report clicks.
            if (showResults) {
                correctView = view.findViewById(R.id.exampart_correct_count);
                incorrectView = view.findViewById(R.id.exampart_incorrect_count);
                unansweredView = view.findViewById(R.id.exampart_unanswered_count);
                scoreView = view.findViewById(R.id.exampart_score);
            } else {
                answeredView = view.findViewById(R.id.exampart_answered_count);
                this.listener = listener;
                view.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // Turns the adapter position into a part index by removing the file-row offset.
            listener.onPartClick(getAdapterPosition() - partOffset);
        }
    }

    public static class FileRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public PartListener listener;

        public FileRowHolder(View view, PartListener listener, boolean hasRow) {
            super(view);
            // Without a file row, this view is hidden and takes no clicks.
            if (!hasRow) {
                view.setVisibility(View.GONE);
            } else {
                this.listener = listener;
                view.findViewById(R.id.exam_file_btn).setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            listener.onFileClick();
        }
    }

    public interface PartListener {

        void onPartClick(int index);

        void onFileClick();
    }
}
