/*
 * Binds exam questions as expandable groups whose children are their answers, using the
 * checkable-child adapter of an expandable RecyclerView library. Parts of type 2 get an edit row
 * with a text field and attach, view, remove and submit buttons; other parts get a checkable
 * choice row whose taps reach the child click listener. Rows read and write the Question and
 * Answer objects they show, and status, userAnswerText, userAnswerFile and submitting decide what
 * each row displays. The edit row's buttons cast the answer listener to ExamQuestionsListFragment
 * and call its methods or start activities through it, so that listener must be that fragment.
 */
package exam.question.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.welmenex.amoozaa.R;
import com.welmenex.exam.models.Answer;
import com.welmenex.exam.models.Question;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.thoughtbot.expandablecheckrecyclerview.CheckableChildRecyclerViewAdapter;
import com.thoughtbot.expandablecheckrecyclerview.listeners.OnCheckChildClickListener;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;
import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import app.util.AppUtils;
import app.ui.html.HtmlImageGetter;

import java.io.File;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class QuestionAnswerAdapter extends CheckableChildRecyclerViewAdapter<QuestionViewHolder, CheckableChildViewHolder> {

    /**
     * 2 picks the edit row for answers and keeps an open question from being collapsed by a tap.
     */
    public int partType;
    /**
     * Passed to every question row and edit row; the edit rows cast it to
     * ExamQuestionsListFragment.
     */
    public AnswerListener listener;

    /**
     * The group click listener argument is not stored; taps on a question go to onGroupClick
     * below.
     */
    public QuestionAnswerAdapter(List<Question> questions, int partType, OnCheckChildClickListener listener, OnGroupClickListener groupClickListener, AnswerListener answerListener) {
        super(questions);
        this.partType = partType;
        setChildClickListener(listener);
        this.listener = answerListener;
    }

    @Override
    public boolean onGroupClick(int position) {
        // In part type 2 a question that is already open is not toggled.
        if (partType == 2) {
            if (isGroupExpanded(position)) {
                // Returning true reports the click as handled while the group stays open.
                return true;
            }
        }
        return toggleGroup(position);
    }

    @Override
    public QuestionViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return new QuestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.question_row, parent, false), listener);
    }

    /**
     * Descriptive parts (type 2) are answered in writing; the others by choosing an option.
     */
    @Override
    public CheckableChildViewHolder onCreateCheckChildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (partType == 2)
            return new AnswerEditViewHolder(inflater.inflate(R.layout.answer_edit_row, parent, false), listener);
        return new AnswerViewHolder(inflater.inflate(R.layout.answer_choice_row, parent, false));
    }

    @Override
    public void onBindGroupViewHolder(QuestionViewHolder holder, int flatPosition, ExpandableGroup group, int groupIndex) {
        Question question = (Question) group;
        Context context = holder.itemView.getContext();
        holder.question = question;
        // The body's images are collected for the zoom button while the HTML is set.
        holder.selectedImages.clear();
        holder.bodyView.setHtml(question.text, new HtmlImageGetter(holder.bodyView, false, true, holder));
        // Zoom is offered only when the question's HTML held images.
        holder.zoomButton.setVisibility(holder.selectedImages.isEmpty() ? View.GONE : View.VISIBLE);
        holder.scoreView.setText(context.getString(R.string.exam_question_score, String.valueOf(question.score)));
        // Gray: not answered, main: answer sent, accent: changed or uploading and not sent yet.
        holder.statusIndicator.setColorFilter(context.getResources().getColor(question.status == 0 ? R.color.theme_fg_gray
                : question.status == 1 ? R.color.theme_main_alt : R.color.theme_accent_alt));
        // The flag set on the question (flag type 1) picks the options button's icon.
        holder.optionsButton.setImageResource(QuestionViewHolder.QUESTION_ICONS[question.userFlags.get(1)]);
    }

    @Override
    public void onBindCheckChildViewHolder(CheckableChildViewHolder holder, int flatPosition, CheckedExpandableGroup group, int childIndex) {
        Answer answer = (Answer) group.getItems().get(childIndex);
        // Choice rows take their whole state from the answer; the rest of this method is for edit
        // rows.
        if (holder instanceof AnswerViewHolder) {
            ((AnswerViewHolder) holder).bindAnswer(answer);
            return;
        }
        AnswerEditViewHolder editHolder = (AnswerEditViewHolder) holder;
        // The holder keeps the question and answer so its buttons and text watcher act on the
        // row's current data after recycling.
        editHolder.question = (Question) group;
        editHolder.answer = answer;
        // Setting the text also runs the text watcher, which stores it back into userAnswerText; a
        // null text comes back as an empty string, which submitAnswer then sends as text.
        editHolder.answerText.setText(answer.userAnswerText);
        // The view and remove buttons need a non-empty file address.
        boolean hasFile = answer.userAnswerFile != null && !answer.userAnswerFile.isEmpty();
        editHolder.viewAttachmentButton.setVisibility(hasFile ? View.VISIBLE : View.GONE);
        editHolder.removeAttachmentButton.setVisibility(hasFile ? View.VISIBLE : View.GONE);
        // The upload progress shows while the question is uploading (status 3).
        editHolder.fileUploadProgress.setVisibility(editHolder.question.status == 3 ? View.VISIBLE : View.GONE);
        editHolder.updateButtonVisibility();
    }

    /**
     * Empty type used as a handle; the edit rows cast it to ExamQuestionsListFragment before use.
     */
    public interface AnswerListener{
    }

    public class AnswerViewHolder extends CheckableChildViewHolder {
        public HtmlTextView answerBody;
        public CheckedTextView checkBox;
        public View submitProgress;

        public AnswerViewHolder(View v) {
            super(v);
            this.answerBody = v.findViewById(R.id.answer_body);
            this.checkBox = v.findViewById(R.id.answer_check);
            this.submitProgress = v.findViewById(R.id.answer_submit_progress);
        }

        @Override
        public Checkable getCheckable() {
            return checkBox;
        }

        public void bindAnswer(Answer answer){
            answerBody.setHtml(answer.text,new HtmlImageGetter(this.answerBody,false,true,null));
            // The movement method set for the HTML is removed, so the answer text itself does not
            // handle touches.
            answerBody.setMovementMethod(null);
            this.submitProgress.setVisibility(answer.submitting ? View.VISIBLE : View.GONE);
            // The checked state comes from chosen, which only the server's reply to the answer
            // sets.
            this.checkBox.setChecked(answer.chosen);
        }
    }

    public class AnswerEditViewHolder extends CheckableChildViewHolder {
        public Question question;
        public Answer answer;

        public AnswerListener listener;

        public EditText answerText;
        public Button attachFileButton;
        public Button attachImageButton;
        public Button viewAttachmentButton;
        public Button removeAttachmentButton;
        public Button submitButton;


        public View fileUploadProgress;
        public View submitProgress;

        public CheckedTextView checkView;

        public AnswerEditViewHolder(View v, AnswerListener listener) {
            super(v);
            this.listener = listener;
            this.answerText = v.findViewById(R.id.answer_text_edit);
            this.attachFileButton = v.findViewById(R.id.answer_attach_file_btn);
            this.attachFileButton.setOnClickListener(this);
            this.attachImageButton = v.findViewById(R.id.answer_attach_image_btn);
            this.attachImageButton.setOnClickListener(this);
            this.removeAttachmentButton = v.findViewById(R.id.answer_remove_attachment_btn);
            this.removeAttachmentButton.setOnClickListener(this);
            this.viewAttachmentButton = v.findViewById(R.id.answer_view_attachment_btn);
            this.viewAttachmentButton.setOnClickListener(this);
            this.submitButton = v.findViewById(R.id.answer_submit_btn);
            this.submitButton.setOnClickListener(this);
            this.fileUploadProgress = v.findViewById(R.id.answer_file_upload_progress);
            this.submitProgress = v.findViewById(R.id.answer_submit_progress);

            // A CheckedTextView made in code and never added to the layout gives getCheckable a
            // target.
            this.checkView = new CheckedTextView(v.getContext());
            this.answerText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    if (answerText.hasFocus()) {  // here it handles updating the question state.
                        question.status = 2;
                        // Only the question row is redrawn, at its flattened position, so its
                        // status color turns to changed.
                        int position = QuestionAnswerAdapter.this.expandableList.getFlattenedGroupIndex(question);
                        QuestionAnswerAdapter.this.notifyItemChanged(position);
                    }
                    // The text is stored on every change, with or without focus.
                    answer.userAnswerText = s.toString();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // nothing to do here.
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // nothing to do here.
                }

            });
        }

        @Override
        public Checkable getCheckable() {
            return this.checkView;
        }

        public final void updateButtonVisibility() {
            // INVISIBLE keeps the space of the hidden view, so the row does not shift when submit
            // and progress swap.
            this.submitProgress.setVisibility(this.answer.submitting ? View.VISIBLE : View.INVISIBLE);
            this.submitButton.setVisibility(this.answer.submitting ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.answer_remove_attachment_btn: {
                    // The file address is cleared from the question and from its last answer,
                    // where uploads put it; an empty answer list throws there and is only logged.
                    ExamQuestionsListFragment fragment = (ExamQuestionsListFragment) this.listener;
                    this.question.userAnswerFile = null;
                    this.question.status = 2;
                    try {
                        this.question.answers.get(this.question.answers.size() - 1).userAnswerFile = null;
                        fragment.refreshList();
                    } catch (Exception e) { e.printStackTrace(); }
                    break;
                }
                case R.id.answer_attach_file_btn: {
                    ExamQuestionsListFragment fragment = (ExamQuestionsListFragment) this.listener;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // Request codes from 1000 mark a picked file.
                    final int reqId = 1000 + fragment.pendingQuestions.size();
                    fragment.pendingQuestions.put(reqId, this.question);
                    fragment.startActivityForResult(Intent.createChooser(intent, fragment.getString(R.string.intent_chooser_file)), reqId);
                    break;
                }
                case R.id.answer_attach_image_btn: {
                    ExamQuestionsListFragment fragment = (ExamQuestionsListFragment) this.listener;
                    CropImageOptions options = new CropImageOptions();
                    options.guidelines = CropImageView.Guidelines.ON;
                    options.allowRotation = true;
                    // The cropper writes to a file named after the question id in the app's files
                    // directory, so a later crop for the same question reuses that path.
                    options.outputUri = Uri.fromFile(new File(fragment.requireContext().getFilesDir(), this.question.id + "_attach.jpg"));
                    Context context = fragment.requireContext();
                    options.validate();
                    Intent intent = new Intent();
                    intent.setClass(context, CropImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", null);
                    bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", options);
                    intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                    // Request codes from 2000 mark a cropped image.
                    final int reqId = 2000 + fragment.pendingQuestions.size();
                    fragment.pendingQuestions.put(reqId, this.question);
                    // The fragment starts the activity, so the result arrives in the fragment's
                    // onActivityResult.
                    fragment.startActivityForResult(intent, reqId);
                    break;
                }
                case R.id.answer_view_attachment_btn: {
                    // Opens the stored file address outside the app.
                    AppUtils.openUrlExternal(((ExamQuestionsListFragment) this.listener).requireContext(), this.question.userAnswerFile);
                    break;
                }
                case R.id.answer_submit_btn: {
                    // The button swaps to progress at once without a list refresh; onSuccess or
                    // resetSubmittedAnswers later clears submitting and redraws.
                    this.answer.submitting = true;
                    ((ExamQuestionsListFragment) listener).submitAnswer(answer);
                    updateButtonVisibility();
                    break;
                }
                default:
                    // Other ids fall through to the library's own click handling for the child's
                    // check.
                    super.onClick(view);
            }
        }
    }
}
