/*
 * Simulates the soft keyboard by switching the visible frame that one view reports between full
 * height and its top half. It then checks that KeyboardVisibilityListener reports each change to a
 * listener added after attach. The root is fixed at 480x800 before the helper attaches.
 * Global-layout passes are fired by hand after each flag change.
 */
package app.listing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardVisibilityListenerTest {

    /** A content view whose visible frame shrinks to the top half while the keyboard is shown. */
    private static class KeyboardView extends View {
        boolean keyboardShown;

        KeyboardView(Context context) {
            super(context);
        }

        @Override
        public void getWindowVisibleDisplayFrame(Rect outRect) {
            // With the 800 px root, a shown keyboard leaves a 400 px visible frame, so half the
            // screen counts as covered.
            int height = getRootView().getHeight();
            outRect.set(0, 0, getRootView().getWidth(), keyboardShown ? height / 2 : height);
        }
    }

    /** A listener added after attach hears the keyboard open and then close. */
    @Test
    public void addedListenerHearsKeyboardOpenAndClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardView content = new KeyboardView(activity);
        activity.setContentView(content);
        // Without an explicit measure and layout, the root's height would be 0, and both frames
        // would be equally empty.
        content.getRootView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.getRootView().layout(0, 0, 480, 800);

        KeyboardVisibilityListener helper = new KeyboardVisibilityListener();
        helper.attach(activity);
        List<Boolean> heard = new ArrayList<>();
        helper.addListener(heard::add);

        content.keyboardShown = true;
        // Dispatched by hand, because changing the flag alone starts no layout pass.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        content.keyboardShown = false;
        content.getViewTreeObserver().dispatchOnGlobalLayout();

        // Exactly one report per change: none when the listener is added, then true, then false.
        assertEquals(List.of(true, false), heard);
    }
}
