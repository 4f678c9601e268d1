// Stand-in for the vendor UI library's ListPopup (served nowhere): hands on to the framework's
// ListPopupWindow, shown at the anchor.
package calroro.internal.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;

public class ListPopup extends ListPopupWindow {

    public ListPopup(Context context) {
        super(context);
    }

    public void show(View anchor, ViewGroup parent) {
        setAnchorView(anchor);
        show();
    }
}
