/*
 * Shows one class's details and the single action the user may take next. onCreate reads the class
 * id and slug from the arguments. Once the view exists, and only if the profile check passes, the
 * subclass's createRequest builds a request keyed by slug or id. onSuccess passes the JSON to the
 * subclass's parseClass, reports the model to the host listener, then bindClassInfo picks a button
 * or status text from the class times, type and enabled flag and the isRegistered, canStart and
 * isJoined hooks. Button taps go to the listener.
 */
package app.onlineclass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.ui.widgets.stv.SpannableTextView;

import app.network.ApiRequestHandler;
import app.onlineclass.api.OnlineClassApi;
import app.onlineclass.model.OnlineClass;
import app.profile.NetworkUtils;
import app.util.AppUtils;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class ClassInfoFragment extends BaseClassFragment implements ApiRequestHandler.ApiCallback, View.OnClickListener {

    /**
     * Only sent when classSlug is null or empty.
     */
    public int classId;
    public String classSlug;

    /**
     * Assigned in onSuccess and read throughout bindClassInfo, so bindClassInfo must run only
     * after a successful load.
     */
    public OnlineClass classData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_class_info, container, false);

        v.findViewById(R.id.class_join_btn).setOnClickListener(this);
        v.findViewById(R.id.class_purchase_btn).setOnClickListener(this);
        v.findViewById(R.id.class_register_btn).setOnClickListener(this);
        v.findViewById(R.id.class_leave_btn).setOnClickListener(this);

        setupSwipeRefresh(v, R.id.swipe_refresh_layout);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only load the class if the profile check passes
        if (NetworkUtils.checkProfileComplete(getBetterActivity(),
                NetworkUtils.LoginReason.POR_USE_EXAM_OR_CLASS,
                102)) {
            showRefreshing();
            HashMap<String, String> params = new HashMap<>();

            // A non-empty slug wins: slug "abc" with classId 7 sends only slug=abc, while a null
            // or empty slug sends id=7.
            if (classSlug != null && classSlug.length() > 0)
                params.put("slug", classSlug);
            else
                params.put("id", String.valueOf(classId));

            // The base createRequest returns null, so every concrete subclass has to override it
            // for execute to work.
            ApiRequestHandler request = createRequest(params);
            request.execute(BetterActivity.requestTag, false, 1);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, classId stays 0 and classSlug null, so the request goes out as id=0.
        if (getArguments() != null) {
            classId = getArguments().getInt("classId");
            classSlug = getArguments().getString("classSlug");
        }
    }

    @Override
    public void resetAndLoad() {
        // Detach and re-attach this fragment to reload it
        FragmentManager fragmentManager = requireFragmentManager();
        // Detaching destroys the view and attaching recreates it, so onCreateView and
        // onViewCreated run again and send a new request; onCreate is not repeated, so classId and
        // classSlug are kept.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.detach(ClassInfoFragment.this);
        ft.attach(ClassInfoFragment.this);
        ft.commit();
    }

    /**
     * Subclass hook; the returned request reports back to this fragment's ApiCallback methods.
     */
    public OnlineClassApi createRequest(Map<String, String> params) {
        return null;
    }

    /**
     * Subclasses turn the response into the model; bindClassInfo then reads owner, startTime,
     * endTime, type, enabled and description from it.
     */
    public OnlineClass parseClass(JSONObject info) {
        return new OnlineClass();
    }

    /**
     * These three hooks default to false and steer which button bindClassInfo shows.
     */
    public boolean isRegistered() {
        return false;
    }

    public boolean canStart() {
        return false;
    }

    public boolean isJoined() {
        return false;
    }

    @Override
    public boolean handleError(int requestCode, ApiRequestHandler.ApiResponse error) {

        hideRefreshing();
        // Only a not-found error is shown in the status line and reported as handled; any other
        // error, or a failure to set the text such as when the view is gone, returns false.
        if (error == ApiRequestHandler.ApiResponse.ERROR_NOT_FOUND) {
            try {
                AppUtils.setTextViewById(requireView(), R.id.class_status_info, getString(R.string.class_not_valid));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;

    }

    @Override
    public boolean hasCachedResponse(int requestCode) {
        // Returns false for every request code, after hiding the refresh indicator.
        hideRefreshing();
        return false;
    }

    @Override
    public void onSuccess(int requestCode, JSONObject result) {
        hideRefreshing();
        // hideRefreshing runs before this check, so the indicator is cleared even when a detached
        // fragment drops the result.
        if (isDetached())
            return;

        // Any exception from parsing, the listener or binding is printed and not rethrown, so the
        // view may be left partly bound.
        try {
            classData = parseClass(result);
            listener.onClassLoaded(classData);
            bindClassInfo();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Purchase, register and join buttons are only ever set visible here, never hidden, so a
     * rebind keeps a button shown by an earlier bind; only the leave button is set both ways.
     */
    public final void bindClassInfo() {
        // If the view is not ready, just don't update it
        View v = getView();
        if (v == null)
            return;
        // This runs before any early return, so the leave button follows isJoined on every bind.
        v.findViewById(R.id.class_leave_btn).setVisibility(isJoined() ? View.VISIBLE : View.GONE);
        final SpannableTextView providerText = v.findViewById(R.id.class_provider_name);
        // owner and its phone must be non-null here.
        AppUtils.setSpannedText(providerText, getString(R.string.class_provider, classData.owner.name), false);
        final SpannableTextView supportText = v.findViewById(R.id.class_support_contact);
        // The support contact is the phone, or the e-mail when the phone is empty.
        String contactText = classData.owner.phone.isEmpty() ? classData.owner.email : classData.owner.phone;
        AppUtils.setSpannedText(supportText, getString(R.string.class_support_contact, contactText), false);

        // Set description
        String description = classData.description;
        AppUtils.setTextOrHide(v.findViewById(R.id.class_description), description);

        SpannableTextView timeInfo = v.findViewById(R.id.class_time_info);
        AppUtils.setSpannedText(timeInfo,
                getString(R.string.class_time_info, AppUtils.formatPersianDate(requireContext(), OnlineClass.parseDate(classData.startTime))),
                true);

        // Every path that reaches getString at the end sets this first; all other paths return
        // right after showing a button.
        int statResId = 0;
        // Before start, a class that is not enabled shows purchase; a group class (type 1) that is
        // enabled but not registered shows register; any other class gets the not-started text,
        // e.g. type 1, enabled, isRegistered false shows register and no status text.
        if (classData.getCurrentDate().before(OnlineClass.parseDate(classData.startTime))) {
            boolean isGroup = classData.type == 1;
            statResId = R.string.class_time_not_started;
            if (!isGroup) {
                if (!classData.enabled) {
                    v.findViewById(R.id.class_purchase_btn).setVisibility(View.VISIBLE);
                    return;
                }
            } else {
                if (!classData.enabled) {
                    v.findViewById(R.id.class_purchase_btn).setVisibility(View.VISIBLE);
                    return;
                } else if (!isRegistered()) {
                    v.findViewById(R.id.class_register_btn).setVisibility(View.VISIBLE);
                    return;
                }
            }
        } else if (classData.getCurrentDate().after(OnlineClass.parseDate(classData.endTime))) {
            statResId = R.string.class_time_finished;
        } else {
            // Reached when the current time is neither before start nor after end, so a time equal
            // to the start or end lands here. With canStart true, a non-group class shows join if
            // enabled and purchase if not, and a group class shows join if registered or the
            // register-expired text if not; e.g. type 2, not enabled gives purchase.
            if (!canStart()) {
                statResId = R.string.class_cant_start;
            } else {
                boolean isGroup = classData.type == 1;
                if (!isGroup) {
                    if (!classData.enabled) {
                        v.findViewById(R.id.class_purchase_btn).setVisibility(View.VISIBLE);
                        return;
                    }
                    v.findViewById(R.id.class_join_btn).setVisibility(View.VISIBLE);
                    return;
                } else {
                    if (isRegistered()) {
                        v.findViewById(R.id.class_join_btn).setVisibility(View.VISIBLE);
                        return;
                    } else
                        statResId = R.string.class_time_register_expired;
                }
            }
        }

        String statusText = getString(statResId);
        TextView statInfo = v.findViewById(R.id.class_status_info);
        AppUtils.setTextOrHide(statInfo, statusText);
    }

    @Override
    public void onClick(View v) {

        // listener is null when the host activity does not implement ClassInfoListener, so these
        // taps need such a host.
        switch (v.getId()) {
            case R.id.class_join_btn:
                listener.onJoin();
                break;
            case R.id.class_leave_btn:
                listener.onLeave();
                break;
            case R.id.class_purchase_btn:
                listener.onPurchase();
                break;
            case R.id.class_register_btn:
                listener.onRegister();
                break;
        }
    }
}
