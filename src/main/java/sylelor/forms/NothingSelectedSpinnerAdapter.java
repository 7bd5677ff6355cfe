/*
 * Wraps another SpinnerAdapter and puts a placeholder row at position 0, so the closed spinner can
 * show a separate layout until a real row is chosen. Every position above 0 is shifted down by
 * EXTRA before it reaches the wrapped adapter, so row 1 shows wrapped item 0. The placeholder has
 * no item and is disabled, and it is left out when the wrapped adapter is empty. Data-set
 * observers go straight to the wrapped adapter.
 */
package sylelor.forms;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

public class NothingSelectedSpinnerAdapter implements SpinnerAdapter,
        ListAdapter {
    /**
     * Number of rows added in front of the wrapped items; every delegated position subtracts it.
     */
    protected static final int EXTRA = 1;
    protected SpinnerAdapter adapter;
    protected Context context;
    protected int nothingSelectedLayout;
    protected int nothingSelectedDropdownLayout;
    protected LayoutInflater layoutInflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter,
                                         int nothingSelectedLayout, Context context) {
        // Passing -1 as the dropdown layout makes getDropDownView show an empty View for the
        // placeholder row.
        this(adapter, nothingSelectedLayout, -1, context);
    }

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter,
                                         int nothingSelectedLayout, int nothingSelectedDropdownLayout,
                                         Context context) {
        this.adapter = adapter;
        this.context = context;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.nothingSelectedDropdownLayout = nothingSelectedDropdownLayout;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Row 0 is always the placeholder, whatever convertView holds.
        if (position == 0) {
            return getNothingSelectedView(parent);
        } else {
            int adjPos = position - EXTRA;
            // position beyond the wrapped adapter's items
            if (adjPos >= adapter.getCount()) {
                return null;
            }
            // convertView is not handed on because a recycled view may be the placeholder layout,
            // which the wrapped adapter could not reuse.
            return adapter.getView(adjPos, null, parent);
        }
    }

    protected View getNothingSelectedView(ViewGroup parent) {
        return layoutInflater.inflate(nothingSelectedLayout, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // With no dropdown layout the placeholder row in the open list is a bare View with no
            // content.
            return nothingSelectedDropdownLayout == -1 ? new View(context)
                    : getNothingSelectedDropdownView(parent);
        } else {
            return adapter.getDropDownView(position - EXTRA, null, parent);
        }
    }

    protected View getNothingSelectedDropdownView(ViewGroup parent) {
        return layoutInflater.inflate(nothingSelectedDropdownLayout, parent,
                false);
    }

    @Override
    public int getCount() {
        // Example: 3 wrapped items give 4 rows, the placeholder at 0 and the items at 1 to 3.
        int count = adapter.getCount();
        // no placeholder row when the wrapped adapter is empty
        return count == 0 ? 0 : count + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - EXTRA);
    }

    @Override
    public int getItemViewType(int position) {
        // With getViewTypeCount returning 1, this gives type 0 for the placeholder.
        return position == 0 ? (getViewTypeCount() - 1) : adapter
                .getItemViewType(position - EXTRA);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position - EXTRA);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    /**
     * Change notices from the wrapped adapter reach the spinner directly, so getCount is asked
     * again after each change.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The placeholder cannot be picked from the open list; every other row is enabled.
        return position == 0 ? false : true;
    }
}
