/*
 * Supplies list rows for stored roadbook sessions, showing each session's name and prefixing the
 * active session's name with "(*) ". A row view is inflated once and its text view is cached in a
 * ViewHolder kept in the view's tag, so recycled rows skip the lookup.
 */
package com.renvaren.dmd2launcher.Roadbook.SessionManager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.RoomDB.EntityRoadbook;

import java.util.List;

public class SessionAdapter extends ArrayAdapter<EntityRoadbook> {

    /**
     * This is the same list handed to the superclass, so a caller that removes items from it and
     * then calls notifyDataSetChanged changes what both see.
     */
    private final List<EntityRoadbook> sessions;
    private final String activeDbEntry;

    public SessionAdapter(Context context, int textViewResourceId, List<EntityRoadbook> roadbooks, String activeDbEntry)
    {
        super(context, textViewResourceId, roadbooks);
        this.sessions = roadbooks;
        this.activeDbEntry = activeDbEntry;
    }

    @Override
    public @NonNull View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        View currentView=convertView;

        // A null convertView, including the null passed by direct getView calls, always inflates a
        // fresh row.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            currentView = View.inflate(getContext(), R.layout.list_line_text_only, null);
            viewHolder.sessionName = currentView.findViewById(R.id.app_name);
            currentView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder) currentView.getTag();
        }

        // The active row is found by name equality; a null activeDbEntry would throw here.
        if(activeDbEntry.equals(sessions.get(position).getName())){
            viewHolder.sessionName.setText("(*) "+sessions.get(position).getName());
        }else{
            viewHolder.sessionName.setText(sessions.get(position).getName());
        }

        return currentView;
    }
    static class ViewHolder {
        AppCompatTextView sessionName;
    }

}
