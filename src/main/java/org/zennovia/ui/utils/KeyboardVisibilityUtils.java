/*
 * Watches the activity's decor view for layout changes and infers that the soft keyboard opened
 * when the visible window height drops sharply. Each time, every registered ScrollView is
 * smooth-scrolled down by the height now hidden at the bottom. The layout listener is removed when
 * the activity is destroyed, and hideKeyboardFrom closes the keyboard on request.
 */
package org.zennovia.ui.utils;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityUtils {

    /**
     * Reused on every layout pass instead of allocating a new Rect.
     */
    public final Rect visibleFrame = new Rect();
    /**
     * Zero until the first layout; the zero case only records a height and skips the comparison.
     */
    public int lastVisibleHeight;
    public List<ScrollView> scrollViews = new LinkedList<>();
    public View rootView;

    public KeyboardVisibilityUtils(FragmentActivity activity) {
        rootView = activity.getWindow().getDecorView();
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                int visibleHeight = visibleFrame.height();

                // keyboard pops up
                int visibilityThreshold = 150;
                // The height must drop by more than 150 pixels. For example, going from 1800 to
                // 1000 passes because 1800 > 1150, while a drop to 1700 does not.
                if (lastVisibleHeight != 0 && lastVisibleHeight > visibleHeight + visibilityThreshold) {
                    // Height of the window covered below the visible frame, for example a root
                    // height of 1920 with a frame bottom of 1100 gives a scroll of 820.
                    int bottomOffset = rootView.getHeight() - visibleFrame.bottom;
                    for (ScrollView scrollView : scrollViews) {
                        scrollView.smoothScrollTo(
                                scrollView.getScrollX(),
                                scrollView.getScrollY() + bottomOffset
                        );
                    }
                }

                // Updated on every pass, so each shrink is measured against the layout just before
                // it.
                lastVisibleHeight = visibleHeight;
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Ties removal of the listener to the activity's ON_DESTROY event.
        activity.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy(LifecycleOwner owner) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });
    }

    public void adjustScrollOnKeyboardInput(ScrollView scrollView) {
        this.scrollViews.add(scrollView);
    }

    public void hideKeyboardFrom(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
