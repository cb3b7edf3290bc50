/*
 * Opens the store page named by a string resource, choosing the store by MarketUtils checks: the
 * Amazon app store, another market, or by default Google Play. Each branch passes a store-app URI
 * and a web URL to MarketUtils.openMarketLink.
 */
package com.privinor.jazzmusic;

import android.content.Context;
import android.widget.Toast;

public class Market119822 {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market119822_sublink);

        if (MarketUtils.isAmazon()) {
            // Launch activity to view app page in Amazon app
            String amazon = MarketUtils.getAmazonAppId(link);
            // An empty app id shows a short toast instead of opening a link.
            if (amazon.length() > 0) {
                String AMAZON_BASE = "http://www.amazon.com/gp/mas/dl/";
                MarketUtils.openMarketLink(context, "amzn://apps/" + amazon, AMAZON_BASE + amazon);
            } else {
                String text = context.getString(R.string.unable_to_open_market_link);
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isOtherMarket()) {
            String slideme = MarketUtils.getMarketLink(context, link);
            // A null or empty link from the other market is dropped without any message.
            if (slideme != null && !slideme.equals("")) {
                MarketUtils.openMarketLink(context, slideme, slideme);
            }
        } else {
            String GOOGLE_BASE = "http://play.google.com/store/";
            if (link.startsWith("details?") || link.startsWith("developer?")) {
                GOOGLE_BASE += "apps/";
            }
            MarketUtils.openMarketLink(context, "market://" + link, GOOGLE_BASE + link);
        }
    }
}
