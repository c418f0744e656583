/*
 * Holds one answer option of an exam question. It is built either from a JSON array by
 * fromJsonArray or from the user's own text or file through the three-argument constructor. It
 * travels between Android components as a Parcelable. Equality and hashing rest on id and text
 * together. Parceling writes and reads six fields in one fixed order, so writeToParcel and the
 * Parcel constructor must change together.
 */
package com.welmenex.exam.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmenex.amoozaa.R;

import app.model.BaseEntity;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Answer extends BaseEntity implements Parcelable
{
    public String text;
    public String userAnswerText;
    public String userAnswerFile;
    public int sortNo;
    public int questionId;
    public boolean flagged;
    public boolean chosen;
    /** Set while the answer is being sent to the server. */
    public boolean submitting;

    /**
     * Entries that are not JSON objects are skipped, but the default text is numbered from the
     * array index, so for [obj, null, obj] the two answers get numbers 1 and 3. chosen is set on
     * each entry whose id equals selectedAnswerId. A null array gives an empty list.
     */
    public static List<Answer> fromJsonArray(Context context, JSONArray array, int selectedAnswerId)
    {
        ArrayList<Answer> answers = new ArrayList<>();

        if (array != null)
        {
            Answer answer;
            JSONObject obj;
            for (int i = 0; i < array.length(); i++)
            {
                answer = new Answer();
                obj = array.optJSONObject(i);
                if (obj != null)
                {
                    answer.parseJson(obj);
                    answer.text = AppUtils.getStringOrDefault(obj, "answer", context.getString(R.string.exam_numbered_answer, i + 1));
                    answer.questionId = obj.optInt("question_id");
                    answer.sortNo = obj.optInt("sort_no");
                    answer.chosen = answer.id == selectedAnswerId;

                    answers.add(answer);
                }
            }
        }

        return answers;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof Answer))
        {
            return false;
        }

        Answer answer = (Answer) o;

        if (this.id != answer.id)
        {
            return false;
        }

        return this.text.equals(answer.text);
    }

    @Override
    public int hashCode()
    {
        // Joins id and text into one string before hashing, so objects equal under equals hash
        // alike; id 5 with text "A" hashes as "5A".
        return (this.id + this.text).hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only id, text, the two user answer strings, questionId and sortNo cross the parcel, so
        // flagged, chosen and submitting come back with their default values.
        dest.writeInt(this.id);
        dest.writeString(this.text);
        dest.writeString(this.userAnswerText);
        dest.writeString(this.userAnswerFile);
        dest.writeInt(this.questionId);
        dest.writeInt(this.sortNo);
    }

    public Answer()
    {}

    /**
     * Builds a free-form answer that holds what the user typed or attached; id, text and sortNo
     * keep their defaults.
     */
    public Answer(int questionId, String text, String file)
    {
        this.questionId = questionId;
        this.userAnswerText = text;
        this.userAnswerFile = file;
    }

    public Answer(Parcel in)
    {
        super();
        this.id = in.readInt();
        this.text = in.readString();
        this.userAnswerText = in.readString();
        this.userAnswerFile = in.readString();
        this.questionId = in.readInt();
        this.sortNo = in.readInt();
    }

    public static final Creator<Answer> CREATOR = new Creator<Answer>()
    {
        @Override
        public Answer createFromParcel(Parcel in)
        {
            return new Answer(in);
        }

        @Override
        public Answer[] newArray(int size)
        {
            return new Answer[size];
        }
    };
}
