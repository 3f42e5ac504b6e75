/*
 * Walks the app from the launcher to the main screen and prints the API base url, the screen the
 * splash opens, the toolbar title, the tab titles and the rows of the first visible list. The
 * waitFor results are not asserted; the waits only give the screens time to fill, and anything
 * missing is skipped when printing. find runs a depth-first search for the first shown view of a
 * given type, and firstList uses it to look past a ViewPager2's inner RecyclerView to the list
 * inside the first page.
 */
package com.jn.latinartv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jn.latinartv.activities.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start driver (README: "Start"), not a test: runs the stub API server, points the app at
 * it, launches the launcher activity, follows it to the main screen and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("API: " + TestSupport.server().baseUrl());
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash -> " + next.getComponent().getShortClassName());

        // The main activity is built from the intent the splash started, so it receives the same
        // extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View root = main.getWindow().getDecorView();
        // Rows printed below come from the server, so the wait lasts until the first list has at
        // least one child.
        TestSupport.waitFor(() -> firstList(root) != null && firstList(root).getChildCount() > 0);

        Toolbar toolbar = find(root, Toolbar.class);
        if (toolbar != null) {
            System.out.println("Title: " + toolbar.getTitle()
                    + (toolbar.getSubtitle() != null ? " - " + toolbar.getSubtitle() : ""));
        }
        TabLayout tabs = find(root, TabLayout.class);
        // The tabs != null test in the loop condition skips printing pages when no TabLayout is
        // shown.
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            System.out.println("Page " + (i + 1) + ": " + tabs.getTabAt(i).getText());
        }
        RecyclerView list = firstList(root);
        if (list != null) {
            for (String row : TestSupport.rows(list)) {
                System.out.println("  " + row);
            }
        }
    }

    private static RecyclerView firstList(View root) {
        RecyclerView list = find(root, RecyclerView.class);
        // ViewPager2 keeps its pages in an inner RecyclerView: the list is inside the first page.
        if (list != null && list.getParent() instanceof androidx.viewpager2.widget.ViewPager2) {
            // The first child of the pager's RecyclerView is the view of the first page. The
            // result is null while no page is laid out.
            return list.getChildCount() > 0 ? find(list.getChildAt(0), RecyclerView.class) : null;
        }
        return list;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // isShown is false if the view or any ancestor is not visible, so hidden views of the
        // right type are passed over.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
