/*
 * Collects static helpers used across the app: styled two-part text, sharing the installed APK or
 * plain text, converting ASCII digits to Persian ones, Persian date formatting, launching links,
 * custom tabs, the video player and voice search, SIM and network checks, small JSON, map and
 * preference shortcuts, and byte conversions for bitmaps, streams and Java serialization. Store
 * URLs come from StoreLinks and the installation id from InstallationId. Some launchers catch
 * start failures and only log or ignore them, while openCustomTab, openVideoPlayer and shareText
 * let failures reach the caller.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.app.BundleCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.player.PlayerActivity;
import com.welmenex.vod.ui.widgets.stv.SpannableTextView;
import com.welmenex.vod.web.WebActivity;

import com.bumptech.glide.request.RequestOptions;

import app.home.model.FileItem;
import app.profile.NetworkUtils;
import app.store.InstallationId;
import app.store.StoreLinks;
import app.ui.spans.SpanConfig;

import calendar.persian.PersianCalendarUtils;

import ir.yrajabi.BetterActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class AppUtils {

    /**
     * Shared placeholder shown while a Glide image loads, used for the message thumbnails bound in
     * CursorRecyclerAdapter.
     */
    public static RequestOptions placeholderOptions
            = new RequestOptions().placeholder(R.drawable.image_placeholder);

    static {
        // error-drawable options are built here but never stored
        new RequestOptions().error(R.drawable.image_placeholder);
    }

    /**
     * Placeholder options for profile pictures, with the image cropped to a circle.
     */
    public static RequestOptions profileOptions
            = new RequestOptions().placeholder(R.drawable.profile).circleCrop();

    /**
     * Splits text on '|' into a dimmed first piece ending in a newline or a space and an optional
     * second piece at double size in the full text color; empty tokens are skipped, tokens after
     * the second are dropped, and text with no token at all throws NoSuchElementException.
     * Example: "Price|120" gives "Price" plus '\n' at reduced alpha, then "120" twice as large.
     */
    public static SpannableTextView setSpannedText(SpannableTextView spannableTextView,
                                                   String text, boolean setLineFeed) {
        StringTokenizer tokenizer = new StringTokenizer(text, "|");
        spannableTextView.reset();

        // first line
        SpanConfig.Builder piece = new SpanConfig.Builder(tokenizer.nextToken() + (setLineFeed ? '\n' : ' '));
        // Masking with 0x77FFFFFF caps the alpha byte at 0x77, so opaque 0xFF000000 becomes
        // 0x77000000, about 47% opacity, with RGB unchanged.
        piece.textColor = spannableTextView.getCurrentTextColor() & 0x77FFFFFF;
        spannableTextView.pieces.add(new SpanConfig(piece));

        // second line
        if (tokenizer.hasMoreTokens()) {
            piece = new SpanConfig.Builder(tokenizer.nextToken());
            piece.scale = 2.0F;
            piece.textColor = spannableTextView.getCurrentTextColor();
            spannableTextView.pieces.add(new SpanConfig(piece));
        }

        spannableTextView.display();
        return spannableTextView;
    }

    /**
     * Same split as setSpannedText with the emphasis reversed: the first token is enlarged 1.5
     * times in full color and the second is dimmed by the same alpha mask at normal size.
     */
    public static SpannableTextView setSpannedTextSmall(SpannableTextView spannableTextView,
                                                        String text, boolean setLineFeed) {

        StringTokenizer tokenizer = new StringTokenizer(text, "|");
        spannableTextView.reset();

        // first line
        SpanConfig.Builder piece = new SpanConfig.Builder(tokenizer.nextToken() + (setLineFeed ? '\n' : ' '));
        piece.textColor = spannableTextView.getCurrentTextColor();
        piece.scale = 1.5F;
        spannableTextView.pieces.add(new SpanConfig(piece));

        // second line
        if (tokenizer.hasMoreTokens()) {
            piece = new SpanConfig.Builder(tokenizer.nextToken());
            piece.textColor = spannableTextView.getCurrentTextColor() & 0x77FFFFFF;
            spannableTextView.pieces.add(new SpanConfig(piece));
        }

        spannableTextView.display();
        return spannableTextView;
    }

    /**
     * Extracts and shares the apk file of the current application
     *
     * @param activity Context of the current activity
     */
    public static void shareApkFile(Context activity) {
        try {
            ApplicationInfo appInfo = activity.getApplicationInfo();

            // sourceDir is the path of the installed base APK, which the copy below reads.
            File srcFile = new File(appInfo.sourceDir);

            File destinationDir = new File(activity.getCacheDir(), "ExtractedApk");

            // Returns silently when the cache subfolder neither exists nor can be created.
            if (!destinationDir.isDirectory() && !destinationDir.mkdirs()) {
                return;
            }

            // Yields the fixed name "amoozaa.apk"; an existing copy is overwritten, since
            // FileOutputStream truncates the file on opening.
            String appName = "Amoozaa"
                    .replace(" ", "").toLowerCase();
            File destFile = new File(destinationDir.getPath() + "/" + appName + ".apk");
            if (!destFile.exists()) {
                if (!destFile.createNewFile()) {
                    return;
                }
            }

            try (InputStream in = new FileInputStream(srcFile);
                 OutputStream out = new FileOutputStream(destFile)) {
                byte[] buf = new byte[1024];
                int len;
                // Copies the installed APK in 1 KB chunks; the streams are closed on success and
                // on failure.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

            // getUriForFile throws IllegalArgumentException unless a FileProvider with authority
            // packageName + ".provider" covers this cache folder; like every other failure in this
            // method it is only printed.
            Uri contentUri = FileProvider.getUriForFile(activity,
                    appInfo.packageName + ".provider",
                    destFile);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.intent_chooser_share)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With "fa" first, convertDigitsToLocale takes its Persian branch.
     */
    public static final String[] rtlLanguages = new String[]{"fa", "ar"};
    public static final char[] persianDigits =
            new char[]{'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};
    public static final char[] arabicDigits =
            new char[]{'٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩'};

    /**
     * Replaces all English (ASCII) digits with Persian digits (0-9 -> ۰-۹), or with
     * Arabic digits when "fa" is the second entry of {@link #rtlLanguages}
     *
     * @param line Input string
     * @return Replaced string
     */
    public static String convertDigitsToLocale(String line) {

        // Picks the digit set from the entries of rtlLanguages, not from the device locale; with
        // the array as declared the Persian branch runs, so "a12" becomes "a۱۲". Each ASCII digit
        // minus '0' indexes the digit table, other characters are copied unchanged, and a null
        // line throws on length().
        if ("fa".equals(rtlLanguages[0])) {
            // Persian
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < line.length(); i++) {
                builder.append(line.charAt(i) >= '0' && line.charAt(i) <= '9'
                        ? persianDigits[line.charAt(i) - '0']
                        : line.charAt(i));
            }
            line = builder.toString();

        } else if ("fa".equals(rtlLanguages[1])) {
            // Arabic
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < line.length(); i++) {
                builder.append(line.charAt(i) >= '0' && line.charAt(i) <= '9'
                        ? arabicDigits[line.charAt(i) - '0']
                        : line.charAt(i));
            }
            line = builder.toString();
        }
        return line;
    }

    /**
     * Gives the same URL that StoreLinks.openGooglePlay opens.
     */
    public static String getGooglePlayUrl(Context context) {
        return String.format(StoreLinks.marketUrls[StoreLinks.Market.GOOGLEPLAY.ordinal()], context.getPackageName());
    }

    public static StoreLinks.Market getDefaultMarket() {
        return StoreLinks.Market.GOOGLEPLAY;
    }

    public static void setLayoutDirectionLtr(View view) {
        // setLayoutDirection exists only from API 17, so older devices keep their current
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * @return The label of the standard currency
     */
    public static String getCurrencyLabel(Context context) {
        return context.getString(R.string.currency_standard);
    }

    /**
     * Gets file extension from a url string
     *
     * @param url File URI
     * @return File extension
     */
    public static String getFileExtension(String url) {
        return MimeTypeMap.getFileExtensionFromUrl(url);
    }

    /**
     * Formats the Date into Persian date string
     *
     * @param context Context of the current activity
     * @param date    Date instance (Gregorian)
     * @return String showing date and time
     */
    public static String formatPersianDate(Context context, Date date) {
        // Converts the Gregorian time to Persian fields and fills persian_datetime_format with six
        // arguments in order: day name, day of month, month name, year, hour (0 to 23) and minute.
        GregorianCalendar rightNow = new GregorianCalendar();
        rightNow.setTime(date);
        Calendar persianNow = PersianCalendarUtils.toPersianCalendar(rightNow);
        return context.getString(R.string.persian_datetime_format,
                PersianCalendarUtils.dayNames[persianNow.get(Calendar.DAY_OF_WEEK)],
                persianNow.get(Calendar.DAY_OF_MONTH),
                PersianCalendarUtils.monthNames[persianNow.get(Calendar.MONTH)],
                persianNow.get(Calendar.YEAR),
                persianNow.get(Calendar.HOUR_OF_DAY),
                persianNow.get(Calendar.MINUTE));
    }

    /**
     * Uses the default time zone and Gregorian calendar, so the result runs from 1 to 366.
     */
    public static int getDayOfYear() {
        Calendar cal = GregorianCalendar.getInstance();
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Opens a file in device's other apps (e.g. PDF viewer)
     *
     * @param context Context of calling activity
     * @param url     URL address of the resource
     */
    public static void openUrlExternal(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // When starting fails, the user is asked whether to search Google Play for an app by
            // the URL's extension, such as "pdf" for a .pdf link.
            String extension = AppUtils.getFileExtension(url);
            BetterActivity.showDialog(context, 0, R.string.dialog_view_intent_failed, 0,
                    R.string.dialog_yes, R.string.dialog_no, null,
                    (dialog, which) -> {
                        StoreLinks.searchGooglePlay(context, extension);
                    }, null, true);
        }
    }

    public static void openLink(Context context, String url, String caption) {
        Intent intent;
        // App URLs containing "/web" open inside WebActivity with the URL as an extra; other app
        // URLs are pinned to this package so the app's own handler receives them, and everything
        // else goes to any ACTION_VIEW handler.
        if (UrlUtils.isAppUrl(url) && url.contains("/web")) {
            intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", url);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            if (UrlUtils.isAppUrl(url))
                intent.setPackage(context.getPackageName());
            intent.setData(Uri.parse(url));
        }
        if (caption != null && caption.length() > 0)
            intent.putExtra("caption", caption);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is swallowed; other start exceptions reach the caller.
            e.printStackTrace();
        }
    }

    public static void openCustomTab(Activity activity,
                                     String url, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The OR makes the toolbar color fully opaque whatever alpha the resource has.
        Integer toolbarColor = activity.getResources().getColor(R.color.theme_main) | 0xff000000;

        // The session extra, even with a null binder, is what marks the intent for a Custom Tabs
        // browser; a browser without Custom Tabs support simply opens the URL as a normal view.
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            Bundle extras = new Bundle();
            BundleCompat.putBinder(extras, "android.support.customtabs.extra.SESSION", null);

            intent.putExtras(extras);
        }

        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
        Bundle extras = new Bundle();
        if (toolbarColor != null) {
            extras.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor);
        }

        intent.putExtras(extras);

        intent.setData(Uri.parse(url));
        // The result arrives in the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openVideoPlayer(Context context,
                                       String caption, FileItem item, String bigCover) {

        // originalLink travels as the "uid" extra and link as the stream; every call sends a null
        // subtitle and disables ads.
        String uri = item.originalLink;
        String streamUrl = item.link;
        String subtitleUrl = null;
        String previewSprite = item.spriteImage;

        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("uid", uri);
        intent.putExtra("caption", caption);
        intent.putExtra("streamLink", streamUrl);
        intent.putExtra("streamImage", bigCover);
        intent.putExtra("streamSubtitle", subtitleUrl);
        intent.putExtra("streamPreviewSprite", previewSprite);
        intent.putExtra("streamShowAds", false);
        context.startActivity(intent);
    }

    public static String getCountryCode(Context context, String defaultValue) {
        // The SIM country is preferred; the network country is tried only on non-CDMA phones, and
        // either must be two letters. Upper-casing with Locale.US keeps letters such as 'i' from
        // changing under a Turkish default locale. Any exception, such as a missing telephony
        // service, yields defaultValue.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.
                    getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = telephonyManager.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toUpperCase(Locale.US);
            }
            if (telephonyManager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = telephonyManager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    public static void saveLongPreference(Context context, String key, long value) {
        // apply() writes asynchronously; getLongPreference returns 0 for a key never saved.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong(key, value).apply();
    }

    public static long getLongPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by the screen's horizontal physical dpi over 160 rather than the density bucket;
        // e.g. xdpi 320 turns 8 dp into 16 px, with Math.round rounding half up.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Creates an intent allowing to enter text for search with voice
     *
     * @param context Context of the current activity
     * @return An intent launching the speech recognition dialog
     */
    public static Intent createVoiceSearchIntent(Context context) {
        // The caller must start this intent for a result to receive the recognized text.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                context.getString(R.string.search_voice_prompt));
        return intent;
    }

    public static boolean isVpnConnected(Context context) {
        // Returns false below API 21, where getAllNetworks is unavailable, and also when querying
        // the networks throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkCapabilities networkCapabilities =
                            connectivityManager.getNetworkCapabilities(network);
                    // A VPN transport that lacks NOT_VPN counts; networks whose capabilities are
                    // null are skipped.
                    if (networkCapabilities != null && networkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_VPN)
                            && !networkCapabilities
                            .hasCapability(
                                    NetworkCapabilities.NET_CAPABILITY_NOT_VPN))
                        return true;
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return false;
    }

    public static boolean isNetworkConnected(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, as in airplane mode, means not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String optStringOrEmpty(JSONObject jsonObject, String key) {
        // isNull is true for a missing key and for JSON null, so both give the empty string; other
        // values come back in string form, e.g. 5 becomes "5".
        return jsonObject.isNull(key) ? "" : jsonObject.optString(key);
    }

    public static String getStringOrDefault(JSONObject jsonObject, String key, String defaultValue) {
        // A missing key or JSON null returns defaultValue.
        return jsonObject.isNull(key) ? defaultValue : jsonObject.optString(key, defaultValue);
    }

    public static void putPositiveInt(Map<String, String> map, String key, int value) {
        // Zero and negative values are left out of the map.
        if (value > 0) map.put(key, String.valueOf(value));
    }

    public static void putNonEmptyString(Map<String, String> map, String key, String value) {
        // Only values of two or more characters are put; null, empty and one-character values
        // leave the map unchanged.
        if (value != null && value.length() > 1) map.put(key, value);
    }

    public static boolean isLongString(String value) {
        // True from twelve characters up, e.g. an 11-character value returns false.
        return value != null && value.length() > 11;
    }

    public static boolean isValidEmail(CharSequence target) {
        // The whole input must match Android's built-in email pattern; null gives false.
        return (target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    public static byte[] bitmapToJpegBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // quality runs 0 to 100, with 100 the largest output; the bitmap itself is left as it is.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Convert InputStream to byte[]
     */
    public static byte[] readAllBytes(InputStream inputStream) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        // A null stream yields an empty array; an IOException mid-read is printed and the bytes
        // read so far are returned. The stream is left open for the caller to close.
        if (inputStream == null)
            return outStream.toByteArray();
        try {
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outStream.toByteArray();
    }

    public static byte[] serializeObject(Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(object);
        // flush pushes the ObjectOutputStream's buffered block data into bos, without which
        // toByteArray could miss the tail of the object.
        out.flush();
        byte[] serializedObject = bos.toByteArray();
        bos.close();
        out.close();

        return serializedObject;
    }

    /**
     * Reverses serializeObject; throws on bytes that are not a Java serialization stream, and
     * ClassNotFoundException when the class is absent from this process.
     */
    public static Object deserializeObject(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream in = new ObjectInputStream(bis);
        Object object = in.readObject();
        in.close();
        return object;
    }

    public static TextView setTextViewById(View view, int resId, CharSequence text) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView, and fails
        // inside setTextOrHide if no view has that id.
        TextView tv = (TextView) view.findViewById(resId);
        return setTextOrHide(tv, text);
    }

    public static TextView setTextOrHide(TextView textView, CharSequence text) {
        // Null or empty text hides the view with GONE and leaves its previous text in place; any
        // other text is set and made visible.
        if (text != null && text.length() >= 1)
            textView.setText(text);
        textView.setVisibility(text != null
                && text.length() >= 1 ? View.VISIBLE : View.GONE);
        return textView;
    }

    /**
     * Shows the HTML text with its links working.
     */
    public static void setHtmlText(TextView textView, String html) {
        textView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Without LinkMovementMethod the links from the HTML are drawn but taps on them do
        // nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Unlike shareApkFile, start failures are not caught here.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.intent_chooser_share)));
    }

    public static String getFeedbackEmailBody(Context context) {
        // Appends the user id, a version string written into the code, the SDK level,
        // manufacturer-brand and model, each on its own line after the localized footer.
        return context.getString(R.string.feedback_email_footer)
                + "\nuid: " + NetworkUtils.getUserId(context)
                + "\nAppVer: 1.3.5.g"
                + "\nOS: " + Build.VERSION.SDK_INT
                + "\nBrand: " + Build.MANUFACTURER + "-" + Build.BRAND
                + "\nModel: " + Build.MODEL;
    }

    public synchronized static String getInstallationId(Context context) {
        // Delegates to InstallationId; this method locks AppUtils.class while that one locks
        // InstallationId.class, so the cached id stays guarded by the latter.
        return InstallationId.getInstallationId(context);
    }
}
