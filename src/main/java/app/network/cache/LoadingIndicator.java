/*
 * Shows and hides a loading state for a network request, either a blocking ProgressDialog or a
 * caller-supplied view switched between VISIBLE and GONE, and reports null-response or no-internet
 * errors as long toasts unless suppressed. The context and view are held through weak references
 * so the indicator does not keep them alive, and subclasses supply only the dialog message.
 */
package app.network.cache;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.welmenex.amoozaa.R;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class LoadingIndicator {
    public WeakReference<Context> contextRef;
    public WeakReference<View> viewRef;
    public int requestType;
    public Map<String, String> params;
    public ProgressDialog progressDialog;
    public boolean showDialog;
    public boolean suppressToast = false;

    /**
     * View-based form: the dialog is off and only the view is toggled.
     */
    public LoadingIndicator(Context context, Map<String, String> paramList, int type,
                            View layout, boolean toastHidden){
        contextRef = new WeakReference<Context>(context);
        params = paramList;
        requestType = type;
        showDialog = false;
        viewRef = new WeakReference<View>(layout);
        suppressToast = toastHidden;
    }

    /**
     * Dialog-based form: viewRef stays null, which show and hide check for, and toasts are shown.
     */
    public LoadingIndicator(Context context, Map<String, String> paramList, int type, boolean dialogVisible){
        contextRef = new WeakReference<Context>(context);
        params = paramList;
        requestType = type;
        showDialog = dialogVisible;
    }

    public abstract String getLoadingMessage();

    public void showNullResponseError(){
        if (!suppressToast)
        Toast.makeText(contextRef.get(), R.string.network_null_response, Toast.LENGTH_LONG).show();
    }

    public void showNoInternetError(){
        if (!suppressToast)
        Toast.makeText(contextRef.get(), R.string.toast_no_internet, Toast.LENGTH_LONG).show();
    }

    public void show(){
        //loading
        if (showDialog){
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(getLoadingMessage());
            progressDialog.setIndeterminate(true);
            // Not cancelable, so it stays on screen until hide is called.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        if(viewRef!=null && viewRef.get()!=null)
        viewRef.get().setVisibility(View.VISIBLE);
    }

    public void hide(){
        //hide loading
        if (showDialog) {
            // If show never ran with the dialog on, progressDialog is null and the resulting
            // exception is caught here.
            try {
                progressDialog.dismiss();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if(viewRef!=null && viewRef.get()!=null)
        viewRef.get().setVisibility(View.GONE);

    }

}
