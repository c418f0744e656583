/*
 * Shows a connection error screen with a retry button and, when noInternet is set, buttons that
 * open the Wi-Fi and wireless settings screens. noInternet must be set before the view is created,
 * since onCreateView reads it once to choose the buttons and message. Retry is reported through
 * the ResponseListener, which is dropped in onDestroy so later retry clicks do nothing.
 */
package app.network;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.amoozaa.R;

import app.base.BaseFragment;
import app.util.AppUtils;

public class ConnectionErrorFragment extends BaseFragment implements View.OnClickListener {

    public ResponseListener listener;
    public View wifiSettingsButton;
    public View dataSettingsButton;
    public View retryButton;
    public boolean noInternet;

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection_error, container, false);
        wifiSettingsButton = view.findViewById(R.id.connection_error_wifi_settings_btn);
        wifiSettingsButton.setOnClickListener(this);
        dataSettingsButton = view.findViewById(R.id.connection_error_data_settings_btn);
        dataSettingsButton.setOnClickListener(this);
        retryButton = view.findViewById(R.id.connection_error_retry_btn);
        retryButton.setOnClickListener(this);
        // When noInternet is false only retry stays visible and the network_null_response text is
        // shown.
        if (!noInternet) {
            wifiSettingsButton.setVisibility(View.GONE);
            dataSettingsButton.setVisibility(View.GONE);
        }
        AppUtils.setTextViewById(view, R.id.connection_error_desc,
                noInternet ? getString(R.string.connection_error_no_internet) : getString(R.string.network_null_response));
        return view;
    }

    @Override
    public void onClick(View v) {
        // One handler serves all three buttons, told apart by view id.
        switch (v.getId()) {
            case R.id.connection_error_retry_btn:
                if (listener != null) {
                    listener.onRetry();
                }
                break;
            case R.id.connection_error_wifi_settings_btn:
                // startActivity throws if no activity handles the intent; the click is then
                // ignored.
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } catch (Exception e) {
                    // no settings
                }
                break;
            case R.id.connection_error_data_settings_btn:
                try {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                } catch (Exception e) {
                    // no settings
                }
                break;
        }
    }
}
