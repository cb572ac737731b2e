/*
 * Feeds the drawer menu from two lists: the menu as given, and a copy with three indented podcast
 * entries inserted after the Podcasts item. isPodcastsExpanded picks which list getCount, getItem
 * and getView read, and togglePodcastsExpansion flips it and refreshes the list. The position
 * checks take ListView positions, which in the drawer sit one above adapter indices because of its
 * header view.
 */
package ch.quadevel.android.bauernradio.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.quadevel.android.bauernradio.R;

import java.util.ArrayList;
import java.util.List;

public class CustomMenuAdapter extends ArrayAdapter<String> {

    boolean isPodcastsExpanded = false;
    private List<String> originalMenuItems;
    private List<String> expandedMenuItems;

    public CustomMenuAdapter(Context context, int resource, List<String> menuItems) {
        super(context, resource, menuItems);
        // Both lists are copies, and the menu needs at least six items, otherwise the insert at
        // index 6 throws.
        this.originalMenuItems = new ArrayList<>(menuItems);
        this.expandedMenuItems = new ArrayList<>(menuItems);
        // Insert podcast sub-items into the expanded list
        this.expandedMenuItems.add(PODCASTS_POSITION + 1, "  Kennet dir Das");
        this.expandedMenuItems.add(PODCASTS_POSITION + 2, "  Chraftfueter");
        this.expandedMenuItems.add(PODCASTS_POSITION + 3, "  Buurezmorge");
    }

    @Override
    public int getCount() {
        return isPodcastsExpanded ? expandedMenuItems.size() : originalMenuItems.size();
    }

    @Override
    public String getItem(int position) {
        return isPodcastsExpanded ? expandedMenuItems.get(position) : originalMenuItems.get(position);
    }

    // Whether the list position is one of the podcast sub-items
    public boolean isPodcastsSubMenu(int position) {
        // With the header shift, list positions 7 to 9 are adapter indices 6 to 8, the three
        // inserted entries, and nothing matches while collapsed.
        return isPodcastsExpanded && position > PODCASTS_POSITION + 1 && position <= PODCASTS_POSITION + 4;
    }

    public void togglePodcastsExpansion() {
        isPodcastsExpanded = !isPodcastsExpanded;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused, and only their text is rebound.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_menu, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.text1);
        textView.setText(getItem(position));
        return convertView;
    }

    public boolean isPodcastsHeader(int position) {
        // List position 6 is adapter index 5, the Podcasts item itself, and this holds in both
        // states.
        return position == PODCASTS_POSITION + 1;
    }

    static final int PODCASTS_POSITION = 5; // Position of "Podcasts" in original menu
}
