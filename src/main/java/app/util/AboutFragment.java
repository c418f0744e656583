/*
 * Shows an untitled about dialog with the version text, a logo that opens a web page when tapped,
 * and an HTML footer rendered through AppUtils.
 */
package app.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welmenex.amoozaa.R;

public class AboutFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because DialogFragment applies it when it builds its
        // dialog, which happens after this call.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView versionText = (TextView) rootView.findViewById(R.id.about_version_text);
        // The label is the localized prefix followed by a fixed version string.
        versionText.setText(getString(R.string.version_text) + " 1.3.5.g");

        ImageView logo = (ImageView) rootView.findViewById(R.id.about_logo_image);
        logo.setOnClickListener(v -> AppUtils.openLink(getContext(), "http://www.studio.example", null));

        AppUtils.setHtmlText((TextView) rootView.findViewById(R.id.about_footer),
                getString(R.string.about_text_in_googleplay));

        return rootView;
    }

}
