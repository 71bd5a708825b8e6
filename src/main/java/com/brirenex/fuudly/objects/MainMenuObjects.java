/*
 * Builds the main navigation entries as shared static state. init reads each label from string
 * resources through Base's context, pairs it with a tab icon, stores it in a named static field
 * and appends it to menuElements.
 */
package com.brirenex.fuudly.objects;

import android.content.Context;

import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu entries are static, so init must run once after Base has a context; each further call
 * appends six more entries.
 */
public class MainMenuObjects {
    public static List<MenuElement> menuElements = new ArrayList<>();

    public static MenuElement feed, lezioni, eventi, ricette, altro, home, fuudler;

    public static void init(){
        Context c = Base.getContext();
        // The order of the appends sets the order of the list: home, feed, lessons, events,
        // recipes, other.
        menuElements.add(home=new MenuElement(c.getString(R.string.home), R.drawable.tabbar_home_d));
        menuElements.add(feed=new MenuElement(c.getString(R.string.feed), R.drawable.tabbar_news_feed_d));
        menuElements.add(lezioni=new MenuElement(c.getString(R.string.lessons), R.drawable.tabbar_lezioni_d));
        menuElements.add(eventi=new MenuElement(c.getString(R.string.events), R.drawable.tabbar_eventi_d));
        menuElements.add(ricette=new MenuElement(c.getString(R.string.recipes), R.drawable.tabbar_ricette_d));
        menuElements.add(altro=new MenuElement(c.getString(R.string.other), R.drawable.tabbar_altro_d));
    }
}
