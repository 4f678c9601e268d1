// Plain stand-in for the vendor UI library's floating-window size spec (served nowhere): a dialog
// keeps the measure specs its parent gives.
package calroro.appcompat.app.floatingactivity;

import android.content.Context;
import android.util.AttributeSet;

public class FloatingABOLayoutSpec {

    public FloatingABOLayoutSpec(Context context, AttributeSet attrs) {
    }

    public void setIsInDialogMode(boolean isInDialogMode) {
    }

    public int getWidthMeasureSpecForDialog(int widthMeasureSpec) {
        return widthMeasureSpec;
    }

    public int getHeightMeasureSpecForDialog(int heightMeasureSpec) {
        return heightMeasureSpec;
    }

    public void onConfigurationChanged() {
    }
}
