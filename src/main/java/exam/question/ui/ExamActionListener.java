/*
 * Callbacks that exam screens call on their hosting activity to start, buy, register for, finish
 * or review an exam.
 */
package exam.question.ui;

import exam.model.Exam;

public interface ExamActionListener {

    void startExam();

    void setExam(Exam exam);

    void onPartSelected(int index);

    void register();

    void showNextPart();

    void purchase();

    void finishExam();

    void openResults();

    void openFile();

    void showParts();
}
