/*
 * Adds birthplace, nationality, free text, the liked flag and an age string to the base person
 * fields. parse runs the base parse first, so birthday is already set when age is derived from it.
 */
package app.home.model;

import static app.util.AppUtils.optStringOrEmpty;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONObject;

public class PersonDetail extends PersonBase{

    // details
    public String birthplace;
    public String nationality;
    public String text;

    public boolean liked;
    public String age;

    @Override
    public void parse(Context context, JSONObject object) {

        // parent fields
        super.parse(context, object);

        // Details
        birthplace = optStringOrEmpty(object, "birthplace");
        nationality = optStringOrEmpty(object, "nationality");
        text = optStringOrEmpty(object, "text");

        liked = object.optBoolean("is_liked");

        // Age is worked out only when birthday starts with "19" or "20". For example, "1985-04-01"
        // gives the current year - 1985; any other value gives "-".
        if ((this.birthday.startsWith("19") || this.birthday.startsWith("20")) && this.birthday.length() >= 4) {
            // A prefix such as "19ab" passes the startsWith test, but Integer.valueOf throws, so
            // it lands in the catch and gives "-".
            try {
                    int byear = Integer.valueOf(this.birthday.substring(0, 4));
                    // Only years are compared, so a birthday later in the current year still
                    // counts that whole year. For example, born 1985-12-31 gives the current year
                    // minus 1985.
                    this.age = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - byear);
            } catch (Exception e) {
                e.printStackTrace();
                this.age = "-";
            }
        } else {
            this.age = "-";
        }
    }

}
