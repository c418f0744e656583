/*
 * Shows exams as clickable cards in a RecyclerView. Each card is filled from the Exam at its
 * position. Every holder keeps a reference to the same exam list the adapter reads, so a tap finds
 * its exam by adapter position and passes it to the ListContract listener. The list passed in is
 * kept by reference, not copied, so changes to it show once the adapter is notified.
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

import exam.model.Exam;

import app.list.ListContract;
import app.util.AppUtils;

import java.util.List;

public class ExamCardAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<Exam> exams;
    public ListContract<Exam> listener;

    public ExamCardAdapter(Context context, List<Exam> exams, ListContract<Exam> listener) {
        this.context = context;
        this.exams = exams;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.exam_card_item, parent, false);
        // The holder gets the adapter's listener and list so it can resolve taps by itself.
        return new ExamCardHolder(v, listener, exams);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ExamCardHolder cardHolder = (ExamCardHolder) holder;
        Exam exam = exams.get(position);
        cardHolder.nameView.setText(exam.title);
        AppUtils.setTextOrHide(cardHolder.providerView, exam.owner.name);
        cardHolder.durationView.setText(context.getString(R.string.exam_duration_minutes, exam.durationMinutes));
        // Any price above zero shows the amount. Zero or a negative price shows the free label.
        if (exam.price > 0) {
            cardHolder.priceView.setText(context.getString(R.string.exam_price_amount, exam.price));
        } else {
            cardHolder.priceView.setText(context.getString(R.string.exam_price_free));
        }
        // userStatus is used as an index into Exam.examStatusLabels, so it must lie inside that
        // array's range.
        AppUtils.setTextOrHide(cardHolder.statusView, context.getString(Exam.examStatusLabels[exam.userStatus]));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return exams != null ? exams.size() : 0;
    }

    /**
     * Holds one card's views and passes a click anywhere on the card to the listener, along with
     * the exam at the holder's current position.
     */
    public static class ExamCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameView, providerView, durationView, priceView, statusView;
        public ListContract<Exam> listener;
        public List<Exam> exams;

        public ExamCardHolder(View v, ListContract<Exam> listener, List<Exam> exams) {
            super(v);
            this.exams = exams;
            nameView = v.findViewById(R.id.exam_name);
            providerView = v.findViewById(R.id.exam_provider_name);
            durationView = v.findViewById(R.id.exam_duration);
            priceView = v.findViewById(R.id.exam_price);
            statusView = v.findViewById(R.id.exam_status);
            this.listener = listener;
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position indexes straight into the shared exam list, since there is no
            // header row. It is NO_POSITION (-1) while the list is being refreshed; such a tap is
            // dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            listener.onItemClicked(exams.get(position));
        }
    }
}
