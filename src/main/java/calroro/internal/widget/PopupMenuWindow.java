package calroro.internal.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

public class PopupMenuWindow extends ListPopup {
    private PopupMenuAdapter mAdapter;
    private View mLastAnchor;
    private ViewGroup mLastParent;

    public PopupMenuWindow(Context context) {
        super(context);
        mAdapter = new PopupMenuAdapter(context);
        setAdapter(mAdapter);
        setOnItemClickListener((parent, v, pos, id) -> {
            final MenuItem item = mAdapter.getItem(pos);
            if (item.hasSubMenu()) {
                final SubMenu subMenu = item.getSubMenu();
                // Once this popup has closed, reopen it at the same place showing the submenu
                setOnDismissListener(() -> {
                    // The default listener is restored first so this reopen happens only once;
                    // dismissing the submenu popup will not reopen it again.
                    setOnDismissListener(this::onDismiss);
                    update(subMenu);
                    show(mLastAnchor, mLastParent);
                });
            } else {
                onMenuItemClick(item);
            }
            // Dismissing after the listener swap is what triggers the submenu reopen.
            dismiss();
        });
        setOnDismissListener(this::onDismiss);
    }

    protected void onMenuItemClick(final MenuItem item) {
    }

    protected void onDismiss() {
    }

    public void update(Menu menu) {
        mAdapter.update(menu);
    }

    @Override
    public void show(View anchor, ViewGroup parent) {
        // Kept so a submenu can be shown at the same anchor and parent.
        mLastAnchor = anchor;
        mLastParent = parent;
        super.show(anchor, parent);
    }
}
