/*
 * Pager for a user's history with tabs for routes, events and, when a boolean resource allows it,
 * comments. The tab count is fixed in the constructor, so the set of tabs does not change
 * afterwards. This adapter does not register its fragments with the base class, so getFragment
 * returns null for it.
 */
package com.sylerio.caminossobrarbe.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.fragment.UserCommentsFragment;
import com.sylerio.caminossobrarbe.fragment.UserEventsFragment;
import com.sylerio.caminossobrarbe.fragment.UserTracksFragment;

public class UserHistoryPagerAdapter extends BasePagerAdapter {

    public enum TABS { ROUTES, EVENTS, COMMENTS };

    /**
     * An instance field, unlike the static counts in the other adapters, because it depends on
     * each context's resources; its value is either 3 or 2.
     */
    int tabCount = 3;

    public UserHistoryPagerAdapter(FragmentManager fm, Context context) {
        super(fm, context);

        // With comments disabled, tabCount is 2: the icon array has two entries, the COMMENTS icon
        // (ordinal 2) is skipped, and the pager never asks for position 2.
        if(!context.getResources().getBoolean(R.bool.config_activity_route_comments_enabled))// Puede ocultarse la pestaña de comentarios según la configuración
            tabCount = 2;

        tabIcons = new int[tabCount];
        tabIcons[TABS.ROUTES.ordinal()] = R.drawable.ic_near_me_white_36dp;
        tabIcons[TABS.EVENTS.ordinal()] = R.drawable.ic_warning_white_36dp;
        if (tabCount > 2)
            tabIcons[TABS.COMMENTS.ordinal()] = R.drawable.ic_comment_white_36dp;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        if (this.context != null)
            switch (TABS.values()[position]) {
                case ROUTES:
                    title = this.context.getString(R.string.title_fragment_user_routes);
                    break;
                case EVENTS:
                    title = this.context.getString(R.string.title_fragment_user_events);
                    break;
                case COMMENTS:
                    title = this.context.getString(R.string.title_fragment_user_comments);
                    break;
            }
        return title;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for
        // that position, so each call returns a new instance.
        switch (TABS.values()[position]) {
            case ROUTES:
                return new UserTracksFragment();
            case EVENTS:
                return new UserEventsFragment();
            case COMMENTS:
                return new UserCommentsFragment();
        }
        return null;
    }
}
