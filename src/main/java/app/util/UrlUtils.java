/*
 * Holds shared resource id tables for section titles and colours, plus helpers that build and
 * recognise the app's web and deep links.
 */
package app.util;

import com.welmenex.amoozaa.R;

public class UrlUtils {

    public static int[] profileSectionTitles = new int[]{
            R.string.profile_section_info,
            R.string.profile_section_favorites,
            R.string.profile_section_purchases};

    public static int[] personSectionTitles = new int[]{
            R.string.person_section_bio,
            R.string.person_section_gallery,
            R.string.person_section_activities};

    /**
     * Color resource ids, not color values, so callers must resolve them; the table has 19
     * entries.
     */
    public static int[] materialColors = new int[]{
            R.color.md_red800,
            R.color.md_pink800,
            R.color.md_purple800,
            R.color.md_deeppurple800,
            R.color.md_indigo800,
            R.color.md_blue800,
            R.color.md_lightblue800,
            R.color.md_cyan800,
            R.color.md_teal800,
            R.color.md_green800,
            R.color.md_lightgreen800,
            R.color.md_lime800,
            R.color.md_yellow800,
            R.color.md_amber800,
            R.color.md_orange800,
            R.color.md_deeporange800,
            R.color.md_brown800,
            R.color.md_grey800,
            R.color.md_bluegrey800};

    public static String buildUrlWithId(boolean deeplink, String param, int id) {
        return buildUrl(deeplink, param, String.valueOf(id));
    }

    /**
     * The id is appended directly after param with no separator, so param must carry its own
     * slashes; for param "/course/" and id 12 the result ends in "/course/12" under either base.
     */
    public static String buildUrl(boolean deeplink, String param, String id) {
        String deepLinkBase = "learnapp:/" + param;
        String webLinkBase = "http://learnapp.example" + param;

        return deeplink ? deepLinkBase + id : webLinkBase + id;
    }

    public static boolean isAppUrl(String url) {
        // Any string starting with the deep-link scheme name matches, as does the web base; a null
        // url throws NullPointerException.
        return url.startsWith("http://learnapp.example") || url.startsWith("learnapp");
    }
}
