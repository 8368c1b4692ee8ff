/*
 * Shows four favorite lists as tabs: heavy, comic and meng use ImageListFragment, and gif uses
 * GifListFragment. Each list gets a tag, list_type 3 and show_back true through its arguments.
 * Each tab indicator is an inflated layout showing the tab's icon, and the title bar gets click
 * listeners. On resume, if the current fragment is missing or detached, the activity switches tabs
 * away and back to attach it again.
 */
package com.ss.android.gallery.funny.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ss.android.common.stats.StatsLogger;
import com.ss.android.common.tab.BaseTabActivity;
import com.ss.android.common.tab.TabInfo;

import java.util.ArrayList;

public class FavoriteTabActivity extends BaseTabActivity
{
  /**
   * createTabIndicator dereferences this field, so it must be assigned before any indicator is
   * built; onCreate assigns it before setupTabs.
   */
  LayoutInflater inflater;

  /**
   * Only the icon resource (paramInt2) is used; the label string and paramInt1 are ignored. The
   * view is inflated without attaching it, so the caller adds it to the tab widget.
   */
  @Override
  protected View createTabIndicator(String paramString, int paramInt1, int paramInt2)
  {
    View localView = this.inflater.inflate(2130903107, this.tabWidget, false);
    ((ImageView)localView.findViewById(2131362028)).setImageResource(paramInt2);
    return localView;
  }

  /**
   * Refreshes only image or gif list fragments; a null or other fragment fails both instanceof
   * checks and nothing happens.
   */
  void refreshCurrentFragment()
  {
    Fragment localFragment = getCurrentFragment();
    if ((localFragment instanceof ImageListFragment))
      ((ImageListFragment)localFragment).refresh();
    else if ((localFragment instanceof GifListFragment))
      ((GifListFragment)localFragment).refresh();
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    requestWindowFeature(1);
    setContentView(2130903075);
    StatsLogger.onEvent(this, "favorite_tab", "enter");
    this.inflater = LayoutInflater.from(this);
    // The order of the add calls is the order of the tabs.
    ArrayList localArrayList = new ArrayList();
    Bundle localBundle1 = new Bundle();
    localBundle1.putString("tag", "heavy");
    localBundle1.putInt("list_type", 3);
    localBundle1.putBoolean("show_back", true);
    // The three image tabs share one fragment class and differ only in their "tag" argument.
    localArrayList.add(new TabInfo("tab_heavy", 0, 2130837797, ImageListFragment.class, localBundle1));
    Bundle localBundle2 = new Bundle();
    localBundle2.putString("tag", "comic");
    localBundle2.putInt("list_type", 3);
    localBundle2.putBoolean("show_back", true);
    localArrayList.add(new TabInfo("tab_comic", 0, 2130837794, ImageListFragment.class, localBundle2));
    Bundle localBundle3 = new Bundle();
    localBundle3.putString("tag", "meng");
    localBundle3.putInt("list_type", 3);
    localBundle3.putBoolean("show_back", true);
    localArrayList.add(new TabInfo("tab_meng", 0, 2130837799, ImageListFragment.class, localBundle3));
    Bundle localBundle4 = new Bundle();
    localBundle4.putString("tag", "gif");
    localBundle4.putInt("list_type", 3);
    localBundle4.putBoolean("show_back", true);
    localArrayList.add(new TabInfo("tab_gif", 0, 2130837796, GifListFragment.class, localBundle4));
    // The saved state is passed on so the base class can restore tab state.
    super.setupTabs(paramBundle, localArrayList);
    View localView = findViewById(2131361940);
    localView.findViewById(2131361955).setOnClickListener(new TitleClickListener(this));
    localView.findViewById(2131361961).setOnClickListener(new TitleActionClickListener(this));
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Any exception during the re-attach is swallowed, so onResume itself never fails.
    try
    {
      Fragment localFragment = getCurrentFragment();
      if ((localFragment == null) || (localFragment.isDetached()))
      {
        String str1 = this.tabHost.getCurrentTabTag();
        if (str1 != null)
        {
          // Switch to another tab and back so the current tab's fragment is attached again
          String str2 = str1.equals("tab_comic") ? "tab_heavy" : "tab_comic";
          // The detour tab must differ from the current one: from "tab_comic" it goes to
          // "tab_heavy" and back, and from any other tab, such as "tab_gif", it goes to
          // "tab_comic" and back.
          this.tabHost.setCurrentTabByTag(str2);
          this.tabHost.setCurrentTabByTag(str1);
        }
      }
    }
    catch (Exception localException)
    {
    }
  }
}
