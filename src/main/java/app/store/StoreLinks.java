/*
 * Builds and launches intents that open this app's listing or review page, a developer page in one
 * of six app stores, or a Google Play search. Each public array is parallel to the Market enum and
 * is indexed by market.ordinal(), so the enum order and every array's order must match, and a new
 * market needs one entry in each array. Launch failures are caught: the developer, search and Play
 * methods report them as false, and the review method falls back to the Play listing.
 */
package app.store;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.welmenex.amoozaa.R;

public class StoreLinks {

    public enum Market {
        BAZAAR, CANDO, MYKET, JHUB, IRANAPPS, GOOGLEPLAY
    }

    /**
     * Package names checked by isMarketInstalled; index i belongs to the Market whose ordinal is
     * i.
     */
    public static final String[] marketPackages = new String[]{
            "com.farsitel.bazaar",
            "com.ada.market",
            "ir.mservices.market",
            "net.jhoobin.jhub",
            "ir.tgbs.android.iranapp",
            "com.android.vending"
    };

    public static final String[] marketUrls = new String[]{
            "https://cafebazaar.ir/app/%s",
            "cando://details?id=%s",
            "http://myket.ir/app/%s",
            "jhoobin://search?q=%s",
            "iranapps://app/%s",
            "https://play.google.com/store/apps/details?id=%s",
    };

    /**
     * Developer page URLs used as they are, except the MYKET entry, to which openDeveloperPage
     * appends the aid argument.
     */
    public static final String[] marketDeveloperUrls = new String[]{
            "bazaar://collection?slug=by_author&aid=examplestudio",
            "",
            "myket://developer/",
            "charkhoneh://collection?type=APP&id=YOUR_COLLECTION_ID",
            "iranapps://search/examplestudio",
            "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID",
    };

    /**
     * Intent actions for openReviewPage: ACTION_EDIT for BAZAAR, ACTION_VIEW for all the rest.
     */
    public static final String[] marketActions = new String[]{
            Intent.ACTION_EDIT,
            Intent.ACTION_VIEW,
            Intent.ACTION_VIEW,
            Intent.ACTION_VIEW,
            Intent.ACTION_VIEW,
            Intent.ACTION_VIEW
    };

    /**
     * Review URL templates; %s receives the package name.
     */
    public static final String[] marketReviewUrls = new String[]{
            "bazaar://details?id=%s",
            "cando://leave-review?id=%s",
            "myket://comment?id=%s",
            "jhoobin://comment?q=%s",
            "iranapps://app/%s?a=comment&r=5",
            "https://play.google.com/store/apps/details?id=%s",
    };

    public static int marketNames[] = new int[]{
            R.string.market_bazaar,
            R.string.market_cando,
            R.string.market_myket,
            R.string.market_parshub,
            R.string.market_iranapps,
            R.string.market_googleplay,
    };

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which maps to
     * false.
     */
    public static boolean isMarketInstalled(Context context, Market market) {
        try {
            context.getPackageManager().getApplicationInfo(marketPackages[market.ordinal()], 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openReviewPage(Context context, Market market) {
        // No FLAG_ACTIVITY_NEW_TASK is set here; if starting fails for any reason, including a
        // non-activity context, the Play listing is opened instead and its result ignored.
        Intent intent = new Intent(marketActions[market.ordinal()]);
        intent.setData(Uri.parse(String.format(marketReviewUrls[market.ordinal()], context.getPackageName())));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            openGooglePlay(context);
        }
    }

    public static boolean openDeveloperPage(Context context, Market market, String aid) {
        // A null market returns false before the array lookup, which would otherwise throw on
        // ordinal().
        if (market == null) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = marketDeveloperUrls[market.ordinal()];
        intent.setData(Uri.parse(market == Market.MYKET ? url + aid : url));
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean searchGooglePlay(Context context, String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The query is encoded, so spaces, '&', '#' or '+' in it stay part of the searched text.
        intent.setData(Uri.parse("https://play.google.com/store/search?c=apps&q=" + Uri.encode(query)));
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean openGooglePlay(Context context) {
        Market market = Market.GOOGLEPLAY;
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(String.format(marketUrls[market.ordinal()], packageName)));
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
