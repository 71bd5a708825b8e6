package com.brirenex.fuudly.utils;

import android.util.Patterns;
import android.view.View;

import com.brirenex.cavagrande.utils.Utils;

import java.util.regex.Matcher;

/**
 * Small view and text helpers shared by the app's screens.
 */
public class FuudlyUtils {

    /**
     * Animates the next layout change inside v (views shown, hidden or moved) with the default
     * transition. The view must be a ViewGroup; null does nothing.
     */
    public static void animate(View v) {
        Utils.animate(v);
    }

    /**
     * Turns plain text into HTML for Html.fromHtml: every web address becomes a link (an address
     * without a scheme gets "http://", so "www.sito.it" links to "http://www.sito.it") and line
     * breaks become &lt;br/&gt;, which HTML would otherwise fold into spaces.
     */
    public static String autoLinkToHtml(String text) {
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        StringBuffer html = new StringBuffer();
        while (matcher.find()) {
            String url = matcher.group();
            String href = url.contains("://") ? url : "http://" + url;
            matcher.appendReplacement(html, Matcher.quoteReplacement("<a href=\"" + href + "\">" + url + "</a>"));
        }
        matcher.appendTail(html);
        return html.toString().replace("\n", "<br/>");
    }
}
