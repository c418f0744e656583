/*
 * Reads a rating summary: total from sum, average from avg, and five counts from a count object
 * keyed "0" to "4".
 */
package app.home.model;

import org.json.JSONObject;

public class Rating {

    public float average;
    public int[] counts;
    public int total;

    //constructor
    public Rating(JSONObject jsonObject) {
        average = 0;
        counts = new int[5];

        this.total = jsonObject.optInt("sum");
        // A missing, empty or non-numeric avg keeps the average of 0.
        this.average = (float) jsonObject.optDouble("avg", average);

        JSONObject countsObj = jsonObject.optJSONObject("count");
        if (countsObj != null) {
            for (int i = 0; i < 5; i++) {
                // Keys "0" to "4" fill counts[0] to counts[4]. Missing keys read as 0, and any
                // other keys are ignored.
                counts[i] = countsObj.optInt(String.valueOf(i));
            }
        }
    }
}
