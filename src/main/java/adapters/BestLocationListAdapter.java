/*
 * Feeds a list view with rows that each show one title, from a single list that mixes best viewing
 * locations with other entries. A row shows the location's name for a BestLocation and one fixed
 * string for anything else, so the caller decides the order and grouping by how it builds the
 * list.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlalor.myauroraforecast.models.BestLocation;
import com.evlalor.myauroraforecastpro.R;

import java.util.ArrayList;

/**
 * Lists best viewing locations and reported viewings together, in the order given.
 */
public class BestLocationListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Holds BestLocation objects and other kinds side by side, which is why the element type is
     * Object; getView tells them apart by type.
     */
    private ArrayList<Object> items;

    public BestLocationListAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Hands back the adapter's own list reference, so changes made through it show only after the
     * list view is told to redraw.
     */
    public ArrayList<Object> getItems() {
        return items;
    }

    public void setItems(ArrayList<Object> items) {
        this.items = items;
        // Swaps in the new list reference and asks the list view to redraw, since getCount and
        // getView read the field directly.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is replaced or
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row already has its layout, so only a new row is inflated; the title is set
        // every time because a recycled row still shows its old one.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.row_best_location, parent, false);
        }
        Object item = items.get(position);
        // Every non-BestLocation item, whatever its class, gets the same reported-sightings title.
        String title = item instanceof BestLocation ? ((BestLocation) item).getLocationName()
                : context.getString(R.string.user_reported_sightings);
        ((TextView) row.findViewById(R.id.title)).setText(title);
        return row;
    }
}
