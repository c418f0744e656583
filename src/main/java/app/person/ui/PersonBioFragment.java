package app.person.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.amoozaa.R;

import app.util.AppUtils;
import app.base.BaseFragment;

/**
 * Shows a person's biography, age with birth place, and nationality, all read from string entries
 * in its arguments.
 */
public class PersonBioFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_person_bio, viewGroup, false);
        Bundle arguments = getArguments();
        // When the arguments are null nothing is bound, and the layout keeps its own default text.
        if (arguments != null) {
            String bio = arguments.getString("personBio");
            String age = arguments.getString("personAge");
            String nationality = arguments.getString("personNat");
            String birthPlace = arguments.getString("personBP");
            // The biography is parsed as HTML markup, so tags in it are rendered rather than shown
            // as text.
            AppUtils.setTextViewById(view, R.id.person_bio_text, Html.fromHtml(bio));
            String ageFormat = getString(R.string.person_age_and_birth_place);
            // The format string takes the age first and then the birth place; the age digits are
            // converted to the locale's digit forms before formatting.
            AppUtils.setTextViewById(view, R.id.person_age_birthplace, String.format(ageFormat, AppUtils.convertDigitsToLocale(age), birthPlace));
            AppUtils.setTextViewById(view, R.id.person_nationality, getString(R.string.person_nationality) + " " + nationality);
        }
        return view;
    }
}
