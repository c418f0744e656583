/*
 * Base for the exam fragments that takes the hosting activity as its ExamActionListener when that
 * activity implements the interface.
 */
package exam.question.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.list.BaseListFragment;

public abstract class ExamBaseFragment extends BaseListFragment {

    public ExamActionListener listener;

    public ExamBaseFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity does not implement it, listener stays null.
        if (getActivity() instanceof ExamActionListener) {
            listener = (ExamActionListener) getActivity();
        }
    }
}
