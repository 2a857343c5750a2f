/*
 * ArrayAdapter that binds NotificationData entries to rows of a given layout, each row showing an
 * icon, a title and a message. It keeps its own reference to the list it was given and counts from
 * that list. Changes the owner makes to that list in place therefore appear after
 * notifyDataSetChanged. Rows are recycled through a ViewHolder stored as the row's tag.
 */
package com.renvaren.dmd2launcher.Home.Widgets.NotificationList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationData;

import java.util.List;

public class NotificationListAdapter extends ArrayAdapter<NotificationData> {

    private final int mResource;
    private final List<NotificationData> notifications;
    private int maxHeight=0;

    /**
     * Caches a row's three child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        AppCompatTextView notificationDescription;
        AppCompatImageView notificationIcon;
        AppCompatTextView notificationTitle;
    }


    public NotificationListAdapter(@NonNull Context context, int resource, @NonNull List<NotificationData> objects) {
        super(context, resource, objects);
        mResource = resource;
        this.notifications=objects;
    }

    @Override
    public int getCount() {
        // The count comes from the held list, and is 0 if that list is null.
        if (notifications!=null) {
            return notifications.size();
        } else {
            return 0;
        }
    }

    @NonNull
    @Override
    public View getView(int position, View value, @NonNull ViewGroup parent) {

        ViewHolder viewHolder;
        View view;

        // A null value means no row is available for reuse, so a new one is inflated without a
        // parent and tagged with its holder.
        if (value == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(this.getContext(), mResource, null);
            viewHolder.notificationIcon = view.findViewById(R.id.notification_icon);
            viewHolder.notificationTitle = view.findViewById(R.id.notification_title);
            viewHolder.notificationDescription = view.findViewById(R.id.notification_text);

            view.setTag(viewHolder);

        } else{
            view = value;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Positions past the list's end, and null entries, leave the row unchanged. A recycled row
        // then still shows its previous content.
        if (position<notifications.size()) {
            NotificationData currentInfo = notifications.get(position);

            if (currentInfo!=null) {
                viewHolder.notificationIcon.setImageDrawable(currentInfo.getNotificationIcon());
                viewHolder.notificationTitle.setText(currentInfo.getNotificationTitle());
                viewHolder.notificationDescription.setText(currentInfo.getNotificationMessage());
            }
        }


        return view;
    }

}
