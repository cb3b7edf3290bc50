/*
 * Static helpers for store links: fixed market checks, link rewriting, and opening a link with a
 * fallback. openMarketLink tries the main URI, then fallbackUrl, and finally shows a toast, so
 * callers never see an ActivityNotFoundException from it.
 */
package com.privinor.jazzmusic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for Market119822. This build is for Google Play, so isAmazon and isOtherMarket are
 * constant false.
 */
public final class MarketUtils {

    private MarketUtils() {
    }

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isOtherMarket() {
        return false;
    }

    /**
     * The app id after "id=" in the link, or "" when the link has none.
     */
    public static String getAmazonAppId(String link) {
        int index = link.indexOf("id=");
        // For example, "details?id=abc" gives "abc". Everything after the first "id=" is kept,
        // including any later parameters.
        return index < 0 ? "" : link.substring(index + 3);
    }

    /** Other markets take the link as is. */
    public static String getMarketLink(Context context, String link) {
        return link;
    }

    /**
     * Opens uri; when no app takes it, opens fallbackUrl; when that fails too, shows a toast.
     */
    public static void openMarketLink(Context context, String uri, String fallbackUrl) {
        try {
            view(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed because the context may not be an activity, and starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
