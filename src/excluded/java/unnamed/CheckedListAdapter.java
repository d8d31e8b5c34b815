/*
 * Array adapter for a dialog's item list that puts each label into the standard text1 view and
 * marks rows checked in the list view from the shared params' checkedItems array.
 */
package unnamed;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertController.RecycleListView;

public final class CheckedListAdapter extends ArrayAdapter<CharSequence> {
    public final DialogParams params;
    public final RecycleListView listView;

    public CheckedListAdapter(DialogParams params, ContextThemeWrapper context, int resource, CharSequence[] items, RecycleListView listView) {
        super(context, resource, android.R.id.text1, items);
        this.params = params;
        this.listView = listView;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        boolean[] checkedItems = this.params.checkedItems;
        // This only ever sets rows checked and never unchecks them. A null array leaves checking
        // to the list view; otherwise the array must be at least as long as the item list.
        if (checkedItems != null && checkedItems[position]) {
            this.listView.setItemChecked(position, true);
        }
        return view;
    }
}
