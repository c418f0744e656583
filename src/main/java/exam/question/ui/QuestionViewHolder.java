/*
 * Holds the header row of one question in an expandable list: its body, score, expand arrow, zoom
 * button and options button. Expanding or collapsing records the state on the bound Question and
 * turns the arrow. Images found while the body is rendered are collected so the zoom button can
 * open them in a gallery. The question field must be set before expand, collapse or a menu choice
 * runs.
 */
package exam.question.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.welmenex.amoozaa.R;
import com.welmenex.exam.models.Question;
import com.welmenex.vod.market.ImageGalleryActivity;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import app.ui.html.HtmlImageGetter;

import java.util.ArrayList;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class QuestionViewHolder extends GroupViewHolder implements HtmlImageGetter.ImageLoadListener {

    /**
     * Drawable resource ids for the options button's icon, indexed by the question's flag.
     */
    public static final int[] QUESTION_ICONS = new int[]{
            R.drawable.ic_vertical_menu,
            R.drawable.question_flag_x,
            R.drawable.question_flag_minus
    };
    public HtmlTextView bodyView;
    public TextView scoreView;
    public ImageView expandArrow, zoomButton, optionsButton, statusIndicator;
    public QuestionAnswerAdapter.AnswerListener listener;
    public Question question;
    /**
     * Image sources in the order first seen, with no duplicates; filled through onImageRequested.
     */
    public ArrayList<String> selectedImages = new ArrayList<>();

    public QuestionViewHolder(View view, QuestionAnswerAdapter.AnswerListener listener) {
        super(view);
        bodyView = view.findViewById(R.id.question_body);
        expandArrow = view.findViewById(R.id.question_expand_arrow);
        zoomButton = view.findViewById(R.id.question_images_zoom);
        scoreView = view.findViewById(R.id.question_score);
        optionsButton = view.findViewById(R.id.question_options);
        statusIndicator = view.findViewById(R.id.question_status_indicator);
        zoomButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        this.listener = listener;
    }

    @Override
    public void expand() {
        // The library's no-argument calls act on the bound question field.
        expand(question);
    }

    @Override
    public void collapse() {
        collapse(question);
    }

    public void collapse(Question question) {
        question.selected = false;
        expandArrow.animate().rotation(0).setDuration(300).start();
    }

    public void expand(Question question) {
        question.selected = true;
        // Expanding turns the arrow to 180 degrees and collapsing turns it back to 0, each over
        // 300 ms.
        expandArrow.animate().rotation(180).setDuration(300).start();
    }

    @Override
    public void onImageRequested(String src) {
        if (!selectedImages.contains(src)) {
            selectedImages.add(src);
        }
    }

    @Override
    public void onClick(View view) {
        // The gallery opens at the first image, and only when at least one image has been
        // collected.
        if (view.getId() == R.id.question_images_zoom && selectedImages.size() > 0) {
            ImageGalleryActivity.startGallery(view.getContext(), selectedImages, 0);
        } else if (view.getId() == R.id.question_options) {
            PopupMenu menu = new PopupMenu(view.getContext(), view);
            menu.inflate(R.menu.exam_question_options);
            menu.setOnMenuItemClickListener(item -> {
                ((ExamQuestionsListFragment) listener).flagQuestion(question, item);
                return true;
            });
            menu.show();
        } else {
            // Any other click, such as one on the row itself, goes to the library's default
            // handling.
            super.onClick(view);
        }
    }
}
