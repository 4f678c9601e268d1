/*
 * A LinearLayout whose measure specs are first rewritten by a FloatingABOLayoutSpec set to dialog
 * mode and then handed to normal measuring, and which forwards configuration changes to that spec
 * so its sizing can follow them.
 */
package calroro.internal.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import calroro.appcompat.app.floatingactivity.FloatingABOLayoutSpec;

public class DialogParentPanel extends LinearLayout {
    private FloatingABOLayoutSpec mFloatingWindowSize;

    public DialogParentPanel(Context context, AttributeSet attrs){
        super(context, attrs);
        mFloatingWindowSize = new FloatingABOLayoutSpec(context, attrs);
        // Set in the constructor, so dialog mode applies from the first measure pass.
        mFloatingWindowSize.setIsInDialogMode(true);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec){
        super.onMeasure(mFloatingWindowSize.getWidthMeasureSpecForDialog(widthSpec),
                mFloatingWindowSize.getHeightMeasureSpecForDialog(heightSpec));
    }

    @Override
    protected void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Runs after the superclass handling, so the view's own configuration update happens
        // first.
        mFloatingWindowSize.onConfigurationChanged();
    }
}
