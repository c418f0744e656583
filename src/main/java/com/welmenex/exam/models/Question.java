/*
 * Models one exam question as a single-choice expandable group whose items are its Answer objects.
 * fromJsonArray turns a JSON array into questions by calling loadFromJson. That method fills the
 * scalar fields, derives status, parses the answers and copies numeric flag keys into userFlags.
 * The group title is fixed at construction, so each object is first loaded into a throwaway group
 * to learn its text and then loaded again into the real one. The Parcelable part writes the
 * superclass state first and its own fields after it, in a fixed order that the Parcel constructor
 * mirrors.
 */
package com.welmenex.exam.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import com.welmenex.amoozaa.R;
import com.thoughtbot.expandablecheckrecyclerview.models.SingleCheckExpandableGroup;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question extends SingleCheckExpandableGroup
{
    /**
     * In mode 2 one extra Answer, carrying the user's typed text and file under the question id,
     * is added after the parsed options. Question numbers come from the array index plus one, so a
     * skipped non-object entry leaves a gap.
     */
    public static ArrayList<Question> fromJsonArray(Context context, JSONArray array, int mode)
    {
        List<Answer> answers;
        Question question;
        Question untitled;
        ArrayList<Question> questions = new ArrayList<>();
        JSONObject obj;
        if (array != null)
        {
            int questionNumber;
            for (int i = 0; i < array.length(); i++)
            {
                obj = array.optJSONObject(i);
                if (obj != null)
                {
                    // A first, untitled group is parsed only to get the title and answers for the real one
                    untitled = new Question("", new ArrayList<Answer>(), mode);
                    questionNumber = i + 1;
                    untitled.loadFromJson(context, obj, questionNumber);

                    answers = untitled.answers;

                    if (mode == 2)
                    {
                        answers.add(new Answer(untitled.id, untitled.userAnswerText, untitled.userAnswerFile));
                    }

                    question = new Question(untitled.text, answers, mode);
                    question.loadFromJson(context, obj, questionNumber);
                    // The second loadFromJson replaced answers with a fresh list. Restoring the
                    // earlier list keeps answers the same object that was passed as the group's
                    // items, including the mode 2 extra entry.
                    question.answers = answers;

                    questions.add(question);
                }
            }
        }

        return questions;
    }

    /**
     * Needs userFlags to be non-null, which both constructors ensure. Missing numeric keys fall
     * back to 0, and a missing score falls back to NaN through optDouble.
     */
    public void loadFromJson(Context context, JSONObject obj, int questionNumber)
    {
        id = obj.optInt("id");
        questionNo = obj.optInt("question_no");
        // The default title uses question_no when it is above zero and the passed position
        // otherwise; question_no 0 at position 4 gives number 4.
        text = AppUtils.getStringOrDefault(obj, "question", context.getString(R.string.exam_numbered_question, (questionNo > 0 ? questionNo : questionNumber)));
        score = obj.optDouble("score");
        examPartId = obj.optInt("exam_part_id");
        sortNo = obj.optInt("sort_no");
        userAnswerId = obj.optInt("user_answer_id");
        userAnswerText = AppUtils.optStringOrEmpty(obj, "user_answer_text");
        userAnswerFile = AppUtils.optStringOrEmpty(obj, "user_answer_file");
        // status becomes 1 once a chosen answer id, an answer text or an answer file exists, and 0
        // otherwise.
        status = userAnswerId != 0 || userAnswerText.length() > 0 || userAnswerFile.length() > 0 ? 1 : 0;
        answers = Answer.fromJsonArray(context, obj.optJSONArray("answers"), userAnswerId);

        JSONObject flags = obj.optJSONObject("user_flags");
        String key;
        if (flags != null)
        {
            int intKey;
            int val;
            Iterator<String> keys = flags.keys();
            while (keys.hasNext())
            {
                key = keys.next();

                try
                {
                    // Keys that are not integers throw here and are dropped by the catch; with
                    // {"3":1,"x":2} only 3→1 is stored. A later load overwrites the same keys and
                    // leaves the others in place.
                    intKey = Integer.parseInt(key);
                    val = flags.optInt(key);

                    userFlags.put(intKey, val);
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    }

    public int id;
    public int sortNo;
    public int mode;
    public String text;
    public int questionNo;
    public double score;
    public int examPartId;
    public String userAnswerText;
    public String userAnswerFile;
    public int userAnswerId;
    public int status;
    public List<Answer> answers;
    public SparseIntArray userFlags;
    public boolean selected;

    /**
     * Reads in the order writeToParcel writes, after the superclass part. answers are the group's
     * restored items; userFlags start empty and selected false.
     */
    public Question(Parcel in)
    {
        super(in);
        this.answers = getItems();
        this.userFlags = new SparseIntArray();
        this.id = in.readInt();
        this.text = in.readString();
        this.questionNo = in.readInt();
        this.mode = in.readInt();
        this.score = in.readDouble();
        this.examPartId = in.readInt();
        this.sortNo = in.readInt();
        this.userAnswerId = in.readInt();
        this.userAnswerText = in.readString();
        this.userAnswerFile = in.readString();
        this.status = in.readInt();
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>()
    {
        @Override
        public Question createFromParcel(Parcel in)
        {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size)
        {
            return new Question[size];
        }
    };

    public Question(String title, List items, int mode)
    {
        super(title, items);
        // userFlags is created here and in the Parcel constructor.
        this.userFlags = new SparseIntArray();
        this.mode = mode;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The superclass state goes first because the Parcel constructor hands the parcel to super
        // before it reads these fields in this same order. userFlags and selected are not written.
        super.writeToParcel(parcel, flags);

        parcel.writeInt(this.id);
        parcel.writeString(this.text);
        parcel.writeInt(this.questionNo);
        parcel.writeInt(this.mode);
        parcel.writeDouble(this.score);
        parcel.writeInt(this.examPartId);
        parcel.writeInt(this.sortNo);
        parcel.writeInt(this.userAnswerId);
        parcel.writeString(this.userAnswerText);
        parcel.writeString(this.userAnswerFile);
        parcel.writeInt(this.status);
    }
}
