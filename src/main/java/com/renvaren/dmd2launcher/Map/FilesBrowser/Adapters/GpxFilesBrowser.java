/*
 * An ArrayAdapter over File entries that binds each entry to a row with an icon and a name.
 * Directories get a folder icon. The two app folders GPX/Imported and GPX/Recordings under the
 * app's files directory get a locked icon and a localized name instead of their own. An entry
 * whose path is exactly "..." is drawn as a back row, and every other file gets the GPX icon and
 * its file name. Recycled row views are rebound in place.
 */
package com.renvaren.dmd2launcher.Map.FilesBrowser.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.util.List;

public class GpxFilesBrowser extends ArrayAdapter<File> {

    /**
     * Layout resource that is inflated for each new row, also handed to ArrayAdapter.
     */
    private final int mResource;

    public GpxFilesBrowser(Context context, int resource, List<File> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // A recycled row can be reused as it is, because every branch below sets both the icon and
        // the name, so nothing from its previous entry remains.
        if (convertView == null) {
            convertView = View.inflate(getContext(), mResource, null);
        }

        ImageView icon = convertView.findViewById(R.id.map_icon);
        TextView name = convertView.findViewById(R.id.map_name);

        // The back entry "..." is not expected to be an existing directory, so it is picked out by
        // its path in the else branch.
        if(this.getItem(position).isDirectory()){
            icon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.ic_filebrowser));

            // Takes the last four path segments, e.g.
            // ".../com.renvaren.dmd2launcher/files/GPX/Imported" gives "Imported", "GPX",
            // "files" and the package name.
            String[] split = this.getItem(position).getPath().split("/");
            // These four lookups require the path to have at least four segments, or indexing
            // split throws ArrayIndexOutOfBoundsException.
            String DirectoryName =  split[split.length-1];
            String ParentDirName =  split[split.length-2];
            String SuperParentDirName =  split[split.length-3];
            String SuperSuperParentDirName =  split[split.length-4];

            // Only the exact app-owned folder matches, and the locked icon replaces the folder
            // icon set above; a folder named Imported anywhere else falls through to the
            // plain-name branch.
            if(DirectoryName.equals("Imported") &&  (ParentDirName.equals(("GPX"))) && SuperParentDirName.equals("files") && SuperSuperParentDirName.equals("com.renvaren.dmd2launcher")){

                name.setText(parent.getContext().getString(R.string.imported_folder_name));
                icon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.ic_filebrowser_locked));

            }else  if(DirectoryName.equals("Recordings") &&  (ParentDirName.equals(("GPX"))) && SuperParentDirName.equals("files") && SuperSuperParentDirName.equals("com.renvaren.dmd2launcher")){

                name.setText(parent.getContext().getString(R.string.recordings_folder_name));
                icon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.ic_filebrowser_locked));

            }else{
                name.setText(this.getItem(position).getName());
            }

        }else{

            // The back row is recognised by the literal path "..." rather than by a real file.
            if(this.getItem(position).getPath().equals("...")){

                icon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.ic_back_filebrowser));
                name.setText(parent.getContext().getString(R.string.back));

            }else{
                icon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.ic_gpx_file_format_blue));
                name.setText(this.getItem(position).getName());
            }

        }
        return convertView;
    }

}
