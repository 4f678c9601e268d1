// Stand-in for the vendor UI library's PopupMenuAdapter (served nowhere): the visible items of a
// menu, each shown as its title in the framework's one-line list item.
package calroro.internal.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class PopupMenuAdapter extends BaseAdapter {
    private final Context context;
    private final List<MenuItem> items = new ArrayList<>();

    public PopupMenuAdapter(Context context) {
        this.context = context;
    }

    public void update(Menu menu) {
        items.clear();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(items.get(position).getTitle());
        return view;
    }
}
