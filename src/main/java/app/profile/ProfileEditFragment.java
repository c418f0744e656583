/*
 * Edits the saved user's profile. When the view is created, it loads the stored user, fills the
 * text fields and gender, and sends the education, job and province list requests. Each reply
 * fills a spinner and stores the JSON array in its tag, so selectedId can turn a position back
 * into an id. Choosing a province requests that province's cities. The save button sends every
 * field as request 13 with the host, cast to ProfileActivity, as its callback, so that reply never
 * comes here.
 */
package app.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.welmenex.amoozaa.R;
import com.android.volley.Request;
import com.welmenex.vod.profile.ProfileActivity;

import app.core.vod.api.ApiRequest;
import app.network.ApiRequestHandler;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The edit page of ProfileActivity: the saved user's fields, the lists of educations, jobs,
 * provinces and the province's cities, and the save (request 13, whose reply ProfileActivity
 * takes).
 */
public class ProfileEditFragment extends BaseLoginFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, ApiRequestHandler.ApiCallback {

    /**
     * Loaded once in onCreateView; its ids choose each spinner's first selection when the lists
     * arrive.
     */
    public UserInfo user;
    public View rootView;
    public Spinner educationSpinner, jobSpinner, provinceSpinner, citySpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        user = NetworkUtils.loadUser(getContext());
        setText(R.id.profile_edit_name, user.name);
        setText(R.id.profile_edit_email, user.email);
        setText(R.id.profile_edit_birthday, user.birthday);
        setText(R.id.profile_edit_national_code, user.profile.nationalCode);
        setText(R.id.profile_edit_father_name, user.profile.fatherName);
        setText(R.id.profile_edit_school_name, user.profile.schoolName);
        setText(R.id.profile_edit_user_code, user.profile.userCode);
        // 1 checks male, any other positive value checks female, and 0 or less leaves the group
        // unchecked.
        if (user.gender > 0)
            ((RadioGroup) rootView.findViewById(R.id.profile_edit_gender)).check(
                    user.gender == 1 ? R.id.profile_edit_gender_male : R.id.profile_edit_gender_female);
        educationSpinner = rootView.findViewById(R.id.profile_edit_education);
        jobSpinner = rootView.findViewById(R.id.profile_edit_job);
        provinceSpinner = rootView.findViewById(R.id.profile_edit_province);
        citySpinner = rootView.findViewById(R.id.profile_edit_city);
        provinceSpinner.setOnItemSelectedListener(this);
        rootView.findViewById(R.id.profile_edit_save).setOnClickListener(this);

        // 25 educations, 24 jobs, 26 provinces
        for (int requestId : new int[]{25, 24, 26})
            new ApiRequest(getContext(), new HashMap<>(), requestId, Request.Method.GET, this, null, false)
                    .execute(BetterActivity.requestTag, false, 0);
        return rootView;
    }

    public void setText(int viewId, String text) {
        ((EditText) rootView.findViewById(viewId)).setText(text);
    }

    public String textOf(int viewId) {
        return ((EditText) rootView.findViewById(viewId)).getText().toString();
    }

    /** Fills the spinner with the items' names and selects the one of the given id. */
    public void fillSpinner(Spinner spinner, JSONArray items, int selectedId) {
        // An id not in the list leaves the first item selected; an empty array gives an empty
        // spinner.
        List<String> names = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < items.length(); i++) {
            names.add(items.optJSONObject(i).optString("name"));
            if (items.optJSONObject(i).optInt("id") == selectedId)
                selected = i;
        }
        // The tag holds the array so selectedId can map a position back to an id.
        spinner.setTag(items);
        spinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, names));
        // On the province spinner, this selection goes through onItemSelected and so requests the
        // cities.
        spinner.setSelection(selected);
    }

    /** The id of the spinner's selected item, 0 while its list is not loaded. */
    public static int selectedId(Spinner spinner) {
        JSONArray items = (JSONArray) spinner.getTag();
        int position = spinner.getSelectedItemPosition();
        // For the list [{id:5},{id:9},{id:12}] at position 2 this returns 12; with no tag yet or
        // no selection it returns 0.
        return items == null || position < 0 ? 0 : items.optJSONObject(position).optInt("id");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(selectedId(provinceSpinner)));
        new ApiRequest(getContext(), params, 27, Request.Method.GET, this, null, false)
                .execute(BetterActivity.requestTag, false, 0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View view) {
        HashMap<String, String> params = new HashMap<>();
        // Sent as POST with _method=PUT.
        params.put("_method", "PUT");
        params.put("name", textOf(R.id.profile_edit_name));
        params.put("email", textOf(R.id.profile_edit_email));
        params.put("birthday", textOf(R.id.profile_edit_birthday));
        int gender = ((RadioGroup) rootView.findViewById(R.id.profile_edit_gender)).getCheckedRadioButtonId();
        // Reverses the mapping used on load: male "1", female "2", nothing checked "0".
        params.put("gender", gender == R.id.profile_edit_gender_male ? "1" : gender == R.id.profile_edit_gender_female ? "2" : "0");
        params.put("education_id", String.valueOf(selectedId(educationSpinner)));
        params.put("job_id", String.valueOf(selectedId(jobSpinner)));
        // 0 while the cities have not loaded.
        params.put("profile[city_id]", String.valueOf(selectedId(citySpinner)));
        params.put("profile[national_code]", textOf(R.id.profile_edit_national_code));
        params.put("profile[father_name]", textOf(R.id.profile_edit_father_name));
        params.put("profile[school_name]", textOf(R.id.profile_edit_school_name));
        params.put("profile[user_code]", textOf(R.id.profile_edit_user_code));
        // The host activity is the callback, so ProfileActivity handles the reply to request 13.
        new ApiRequest(getContext(), params, 13, Request.Method.POST, (ProfileActivity) host, null, false)
                .execute(BetterActivity.requestTag, false, 0);
    }

    @Override
    public void onSuccess(int requestId, JSONObject json) {
        // A reply that arrives after the fragment is detached is dropped.
        if (getContext() == null)
            return;
        if (requestId == 25)
            fillSpinner(educationSpinner, json.optJSONArray("educations"), user.educationId);
        else if (requestId == 24)
            fillSpinner(jobSpinner, json.optJSONArray("jobs"), user.jobId);
        else if (requestId == 26)
            fillSpinner(provinceSpinner, json.optJSONArray("provinces"), user.profile.provinceId);
        else if (requestId == 27)
            fillSpinner(citySpinner, json.optJSONObject("province").optJSONArray("cities"), user.profile.cityId);
    }

    @Override
    public boolean handleError(int requestId, ApiRequestHandler.ApiResponse errorType) {
        return false;
    }

    @Override
    public boolean hasCachedResponse(int requestId) {
        return false;
    }
}
