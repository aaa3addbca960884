/*
 * Backs the search result list with an in-memory copy of the DayResult rows. update() swaps the
 * whole list and notifies the ListView. getView() recycles rows through a SearchResultViewHolder
 * kept in each view's tag.
 */
package biz.renretec.nevnap.search;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import biz.renretec.nevnap.R;
import biz.renretec.nevnap.db.DayResult;

import java.util.ArrayList;
import java.util.Collection;

class SearchResultAdapter extends BaseAdapter {

    private final ArrayList<DayResult> items = new ArrayList<>();

    /**
     * Replaces the rows rather than appending, so the list always mirrors the last search.
     */
    void update(Collection<DayResult> collection) {
        items.clear();
        items.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DayResult getItem(int position) {
        // An out-of-range position gets the first item, while the queued refresh makes the list
        // re-read getCount().
        if (position >= items.size()) {
            // Queue a re-render without causing it inside getView()
            new Handler().post(this::notifyDataSetChanged);
            return items.get(0);
        }

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever update() reorders the data.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchResultViewHolder holder;
        // A holder is inflated and tagged only for new rows; recycled rows reuse the holder
        // already in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false);
            holder = new SearchResultViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SearchResultViewHolder) convertView.getTag();
        }

        holder.bind(getItem(position));
        return convertView;
    }
}
