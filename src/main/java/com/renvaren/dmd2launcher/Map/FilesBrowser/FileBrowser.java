/*
 * Shows a slide-up panel in a container supplied by the caller. The panel browses GPX files under
 * the app's external files folder and manages saved map locations kept in the app database. Each
 * panel is held in inflatedView: the browser from showBrowser, the save or edit form from
 * saveLocationShow or editLocation, or a location card from LocationShow. Rows use two taps: the
 * first selects a row and lights its action buttons, and a second tap on the same row opens it.
 * Fields such as currentPath, selectedFile, movingFile and selectedLocation carry that state
 * between handlers. Work that leaves the panel goes to the FileBrowserInterface, while
 * processPhoto and refreshAfterImport pick up after the camera and document-picker requests
 * started here.
 */
package com.renvaren.dmd2launcher.Map.FilesBrowser;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.google.android.material.textfield.TextInputEditText;
import com.shashank.sony.fancytoastlib.FancyToast;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;
import com.renvaren.dmd2launcher.Database.entity.EntityLocations;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Adapters.GpxFilesBrowser;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Adapters.LocationsBrowser;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Adapters.LocationsCatGrid;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.oscim.core.GeoPoint;

/**
 * Holds view references that are rebound whenever a layout is inflated, so a reference taken from
 * an earlier panel is stale once inflatedView has been replaced.
 */
public class FileBrowser
{
    /**
     * Host activity, used for inflation, strings, drawables, preferences and starting other
     * activities; camera and picker results return to it.
     */
    private final Activity activity;
    /**
     * Container that each panel is added to and later removed from, on close or when another panel
     * replaces it.
     */
    private final ViewGroup toAttachUi;
    /**
     * The panel now shown, or null when none is. isVisible reads it, and each show method replaces
     * it, so the view fields found from it belong to the layout inflated last.
     */
    private View inflatedView;
    /**
     * Receives actions that reach beyond the panel: loading a GPX file, viewing a location,
     * reloading user locations and restoring the location mode.
     */
    private final FileBrowserInterface browserInterface;

    public FileBrowser(final Activity activity, FileBrowserInterface browserInterface, ViewGroup toAttachBoxes)
    {
        this.activity=activity;
        this.toAttachUi=toAttachBoxes;
        this.browserInterface=browserInterface;
    }

    /**
     * Stays true while close's slide-out animation runs, because inflatedView is nulled only in
     * the animation's completion callback.
     */
    public boolean isVisible()
    {
        return inflatedView != null;
    }
    /**
     * Ends any pending move so the next browser does not open in paste mode. The view is removed
     * only when the slide-out completes; then the bottom menu is enabled again and the interface
     * restores its previous location mode. Because inflatedView is nulled, the next showBrowser
     * inflates a fresh layout, and any buttons hidden during a move are visible again.
     */
    public void close()
    {
        movingFile=false;
        Animate.viewSlideOutDownCallback(inflatedView, new Animate.animationEnd() {
            @Override
            public void complete()
            {
                toAttachUi.removeView(inflatedView);
                inflatedView=null;
                ControllerHelperInstance.getInstance().DisableBottomMenu(false);
                browserInterface.RestorePreviousLocationMode();
            }
        });
    }

    //*****************FILE BROWSER************************
    private enum windowMode
    {
        /**
         * root is the start screen with the GPX and Locations boxes, gpxRoot is the top GPX
         * folder, gpxFiles is any folder below it, and locationRoot is the saved-locations list.
         */
        root,
        gpxRoot,
        gpxFiles,
        locationRoot,
        LocationFiles
    }
    /**
     * Set to root when the browser layout is inflated; setWindowMode does not write it, so
     * showBrowser reapplies root each time it runs.
     */
    private windowMode currentWindowMode=windowMode.root;
    public windowMode getWindowMode()
    {
        return currentWindowMode;
    }
    /**
     * Views found in the browser layout by showBrowser. They are replaced on each fresh inflation,
     * and the handlers change only their visibility, background or text.
     */
    private ConstraintLayout browser_locations_button_box,browser_gpx_button_box;
    private ConstraintLayout FileBrowserFolderButtons;
    private ListView FilesList;
    private ConstraintLayout LocationsRootButtons;
    private ConstraintLayout InitialButtonsBox;
    private ConstraintLayout close_button;
    private ConstraintLayout delete_folder_button,rename_folder_button;
    private ConstraintLayout add_folder_button;
    private ConstraintLayout FileBrowserFileButtons;
    /**
     * File action buttons. A grey background only makes them look disabled; the click still
     * reaches the handler, which runs its own checks.
     */
    private ConstraintLayout move_file_button,import_file_button, delete_file_button,rename_file_button,share_file_button;
    private TextView move_file_button_text;
    /**
     * Folder listed by viewGpxFiles. At the GPX root it ends in a slash, as in ".../files/GPX/",
     * while folders reached by tapping come from File.getPath and have none, as in
     * ".../files/GPX/Trips". Several string checks below depend on that difference.
     */
    private String currentPath=null;
    /**
     * Rows behind the list adapter. Index 0 is a placeholder for going up a level, and click
     * positions index straight into this list.
     */
    private List<File> filesArray=null;
    /**
     * Row chosen by the first tap. It is compared by reference with filesArray entries, so it
     * matches a second tap only while the same listing is shown; each relisting clears it.
     */
    private File selectedFile=null;
    /**
     * Icon view of the highlighted row and whether that row was a locked folder, so the next
     * selection can restore the plain or locked icon before highlighting another row.
     */
    private ImageView previousIcon=null;private boolean prevIsLocked=false;
    private ConstraintLayout save_new_location_button,location_cats_button;
    private ConstraintLayout LocationsCatContent, FileBrowserContent;
    private GridView location_view_cats_grid;
    private ConstraintLayout location_share_button,location_delete_button,edit_location_button;
    /**
     * Inflates and binds the browser only when no panel is held; saveLocation and the edit form's
     * cancel null inflatedView first, so they get a fresh layout here. On each call it prunes the
     * Imported folder, ends move mode, applies the window mode and slides the panel in with the
     * bottom menu disabled.
     */
    public void showBrowser()
    {
        if(inflatedView==null)
        {
            // attachToRoot is false, so the view is added to toAttachUi explicitly near the end of
            // this method, after it has been made invisible.
            inflatedView = activity.getLayoutInflater().inflate(R.layout.map_filebrowser, toAttachUi, false);
            FileBrowserFolderButtons = inflatedView.findViewById(R.id.FileBrowserFolderButtons);
            FilesList = inflatedView.findViewById(R.id.files_list);
            browser_locations_button_box = inflatedView.findViewById(R.id.browser_locations_button_box);
            browser_gpx_button_box = inflatedView.findViewById(R.id.browser_gpx_button_box);
            InitialButtonsBox = inflatedView.findViewById(R.id.InitialButtonsBox);
            close_button = inflatedView.findViewById(R.id.filebrowser_close_button);
            delete_folder_button = inflatedView.findViewById(R.id.delete_folder_button);
            rename_folder_button = inflatedView.findViewById(R.id.rename_folder_button);
            add_folder_button = inflatedView.findViewById(R.id.add_folder_button);
            FileBrowserFileButtons = inflatedView.findViewById(R.id.FileBrowserFileButtons);
            LocationsRootButtons = inflatedView.findViewById(R.id.LocationsRootButtons);
            move_file_button = inflatedView.findViewById(R.id.move_file_button);
            import_file_button = inflatedView.findViewById(R.id.import_file_button);
            delete_file_button = inflatedView.findViewById(R.id.delete_file_button);
            rename_file_button = inflatedView.findViewById(R.id.rename_file_button);
            share_file_button = inflatedView.findViewById(R.id.share_file_button);
            move_file_button_text = inflatedView.findViewById(R.id.move_file_button_text);
            save_new_location_button = inflatedView.findViewById(R.id.save_new_location_button);
            location_cats_button = inflatedView.findViewById(R.id.location_cats_button);
            LocationsCatContent = inflatedView.findViewById(R.id.LocationsCatContent);
            location_view_cats_grid = inflatedView.findViewById(R.id.location_view_cats_grid);
            FileBrowserContent = inflatedView.findViewById(R.id.FileBrowserContent);
            location_share_button = inflatedView.findViewById(R.id.location_share_button);
            location_delete_button = inflatedView.findViewById(R.id.location_delete_button);
            edit_location_button = inflatedView.findViewById(R.id.edit_location_button);


            // The two start-screen boxes switch to the GPX folders or to the saved locations; the
            // other buttons each call one handler method below.
            browser_locations_button_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                        setWindowMode(windowMode.locationRoot);
                    },
                    browser_locations_button_box)
            );
            browser_gpx_button_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                        setWindowMode(windowMode.gpxRoot);
                    },
                    browser_gpx_button_box)
            );
            close_button.setOnClickListener(v -> Animate.buttonPressCallback(this::close, close_button));
            delete_folder_button.setOnClickListener(v -> Animate.buttonPressCallback(this::DeleteFolderButton, delete_folder_button));
            rename_folder_button.setOnClickListener(v -> Animate.buttonPressCallback(this::RenameFolderButton, rename_folder_button));
            add_folder_button.setOnClickListener(v -> Animate.buttonPressCallback(this::CreateFolderButton, add_folder_button));
            import_file_button.setOnClickListener(v -> Animate.buttonPressCallback(this::ImportFileButton, import_file_button));
            move_file_button.setOnClickListener(v -> Animate.buttonPressCallback(this::MoveFileButton, move_file_button));
            delete_file_button.setOnClickListener(v -> Animate.buttonPressCallback(this::DeleteFileButton, delete_file_button));
            rename_file_button.setOnClickListener(v -> Animate.buttonPressCallback(this::RenameFileButton, rename_file_button));
            share_file_button.setOnClickListener(v -> Animate.buttonPressCallback(this::ShareFileButton, share_file_button));
            edit_location_button.setOnClickListener(v -> Animate.buttonPressCallback(this::editLocation, edit_location_button));

            save_new_location_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                        // FusedLocationService.Location is a static last fix that is null until a
                        // first location arrives. The form then gets defaults, since the title,
                        // description and icon passed are empty.
                        if (FusedLocationService.Location != null)
                        {

                            saveLocationShow("", "", new GeoPoint(FusedLocationService.Location.getLatitude(), FusedLocationService.Location.getLongitude()), "");
                        }
                        else
                        {
                            FancyToast.makeText(activity, activity.getString(R.string.save_location_error_no_location_yet), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                        }
                    },
                    save_new_location_button)
            );

            location_cats_button.setOnClickListener(v -> Animate.buttonPressCallback(this::locationShowCat, location_cats_button));
            location_share_button.setOnClickListener(v -> Animate.buttonPressCallback(this::shareLocation, location_share_button));
            location_delete_button.setOnClickListener(v -> Animate.buttonPressCallback(this::deleteLocation, location_delete_button));
            edit_location_button.setOnClickListener(v -> Animate.buttonPressCallback(this::editLocation, edit_location_button));

            currentWindowMode=windowMode.root;
        }
        //Delete unused files in imported folders
        List<EntityGpxToLoad> entityGpxToLoadList=DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
        // The path is given with a trailing slash, which File drops, so listed paths look like
        // ".../GPX/Imported/track.gpx". A file is kept only if some GpxToLoad row stores exactly
        // that string.
        File modelDir = new File(activity.getExternalFilesDir(null) + "/GPX/Imported/");
        // listFiles returns null when the folder does not exist yet, as before gpxRoot first
        // creates it, and pruning is then skipped.
        File[] allFiles = modelDir.listFiles();
        boolean foundInDb;
        if (allFiles != null && allFiles.length > 0)
        {
            for (File f : allFiles)
            {
                foundInDb=false;
                for(EntityGpxToLoad entityGpxToLoad : entityGpxToLoadList)
                {
                    if(entityGpxToLoad.getGPXPath().equals(f.getPath()))
                    {
                        foundInDb=true;
                        break;
                    }
                }
                if(!foundInDb)
                {
                    // A failed deletion is only logged; the file stays and is tried again on the
                    // next showBrowser.
                    if(!f.delete())
                    {
                        Log.v("DMD2","Failed to delete unused file");
                    }
                }
            }
        }
        movingFile=false;

        // currentWindowMode is root here, so this shows the start screen with the list hidden.
        setWindowMode(getWindowMode());
        inflatedView.setVisibility(View.INVISIBLE);
        toAttachUi.addView(inflatedView);
        Animate.viewSlideInUp(inflatedView);
        // The bottom menu stays disabled until close completes.
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);

    }
    /**
     * Acts only when ImportFileButton has set the IMPORTING-GPX flag, and clears the flag first,
     * so a second call does nothing. It then relists the folder the import started from, stored as
     * IMPORTING-GPX-PATH, falling back to the GPX root.
     */
    public void refreshAfterImport()
    {
        if (PreferencesInstance.getInstance().getPreferences(activity).getBoolean("IMPORTING-GPX", false)) {
            PreferencesInstance.getInstance().getEditor(activity).putBoolean("IMPORTING-GPX", false).apply();
            viewGpxFiles(PreferencesInstance.getInstance().getPreferences(activity).getString("IMPORTING-GPX-PATH", activity.getExternalFilesDir(null) + "/GPX/"));
        }
    }
    /**
     * True between the first and second press of the move button. While it is set, setWindowMode
     * leaves the button layout alone, file taps do nothing and folder taps only choose a target.
     */
    private boolean movingFile=false;
    /**
     * Full path of the file chosen for moving, read when it is pasted.
     */
    private String fileToCopy=null;
    /**
     * Sets which button boxes and list are visible, then fills the list for the GPX and location
     * modes. It does not record the mode. In move mode the GPX branches skip every layout change,
     * so the paste button and the hidden buttons stay as MoveFileButton left them.
     */
    private void setWindowMode(windowMode mode)
    {
        if (mode == windowMode.root) {
            FileBrowserFileButtons.setVisibility(View.GONE);
            LocationsRootButtons.setVisibility(View.GONE);
            FileBrowserFolderButtons.setVisibility(View.GONE);
            FilesList.setVisibility(View.INVISIBLE);
            InitialButtonsBox.setVisibility(View.VISIBLE);

        } else if (mode == windowMode.gpxRoot) {
            if (!movingFile) {
                FileBrowserFolderButtons.setVisibility(View.VISIBLE);
                FileBrowserFileButtons.setVisibility(View.GONE);
                LocationsRootButtons.setVisibility(View.GONE);
                FilesList.setVisibility(View.VISIBLE);
                InitialButtonsBox.setVisibility(View.GONE);
                // Folder delete and rename look disabled until onFileClick selects a folder other
                // than Imported or Recordings.
                delete_folder_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                rename_folder_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));

                //Default folders
                File modelDir = new File(activity.getExternalFilesDir(null) + "/GPX/Recordings");
                // Both fixed folders are created before listing so viewGpxFiles can append them to
                // the root listing; a mkdirs failure is only logged.
                if (!modelDir.exists()) {
                    if (!modelDir.mkdirs()) {
                        Log.v("DMD2", "Error creating Recordings Folder");
                    }
                }
                modelDir = new File(activity.getExternalFilesDir(null) + "/GPX/Imported");
                if (!modelDir.exists()) {
                    if (!modelDir.mkdirs()) {
                        Log.v("DMD2", "Error creating Imported Folder");
                    }
                }
            }
            // Runs in move mode too, so going up to the top level while moving still relists the
            // root.
            viewGpxFiles(activity.getExternalFilesDir(null) + "/GPX/");

        } else if (mode == windowMode.gpxFiles){
            if (!movingFile) {
                // Folder buttons become invisible but keep their space while file buttons take
                // over; each file action looks disabled until a file is tapped.
                FileBrowserFolderButtons.setVisibility(View.INVISIBLE);
                FileBrowserFileButtons.setVisibility(View.VISIBLE);
                FilesList.setVisibility(View.VISIBLE);
                InitialButtonsBox.setVisibility(View.GONE);
                LocationsRootButtons.setVisibility(View.GONE);
                move_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                import_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                delete_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                rename_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                share_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
            }

        } else if (mode == windowMode.locationRoot)
        {
            // The location list reuses the same ListView as the GPX files, with its own adapter
            // and click handler set by viewLocationsRoot.
            FileBrowserFileButtons.setVisibility(View.INVISIBLE);
            FileBrowserFolderButtons.setVisibility(View.INVISIBLE);
            FilesList.setVisibility(View.VISIBLE);
            InitialButtonsBox.setVisibility(View.GONE);
            LocationsRootButtons.setVisibility(View.VISIBLE);
            viewLocationsRoot();
        }
    }

    /**
     * Rebuilds filesArray and the adapter for path and clears selectedFile. At the GPX root it
     * lists every entry except the two fixed folders, then appends Imported and Recordings at the
     * end; elsewhere it lists the folder as it is. It also sets the import button's look.
     */
    private void viewGpxFiles(String path)
    {
        selectedFile=null;
        currentPath=path;

        filesArray = new ArrayList<>();
        File modelDir;
        // The "..." File is only a placeholder for the up row at position 0 and is never opened as
        // a file.
        filesArray.add(new File("..."));
        //Default folders
        modelDir = new File(path);
        // True only when path ends in "/GPX/". For ".../files/GPX/" the last slash is the final
        // character, and the four characters before it start the match. For
        // ".../files/GPX/Imported" the substring is "/GPX/Imported", so subfolders take the else
        // branch.
        if(path.substring(path.lastIndexOf("/")-4).equals("/GPX/")) {

            File[] allFiles = modelDir.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                for (File f : allFiles) {
                    // Skips entries whose last path segment is Imported or Recordings, because
                    // those two are appended at fixed positions below.
                    if(!f.getPath().substring(f.getPath().lastIndexOf("/") + 1).equals("Imported")&&!
                            f.getPath().substring(f.getPath().lastIndexOf("/") + 1).equals("Recordings"))
                    {
                        filesArray.add(f);
                    }
                }
            }
            // path ends in a slash here, so these become ".../GPX/Imported" and
            // ".../GPX/Recordings".
            filesArray.add(new File(path+"Imported"));
            filesArray.add(new File(path+"Recordings"));
        }
        else
        {
            // listFiles returns null when path is not a readable folder, and requireNonNull then
            // throws NullPointerException. Entries keep the order listFiles gives.
            filesArray.addAll(Arrays.asList(Objects.requireNonNull(modelDir.listFiles())));
        }
        if (!filesArray.isEmpty())  {
            // A new adapter and item listener are set on every listing, so returning from the
            // location list replaces its listener.
            GpxFilesBrowser fileAdapter = new GpxFilesBrowser(activity, R.layout.map_filebrowser_file_list_line, filesArray);
            FilesList.setAdapter(fileAdapter);
            FilesList.setOnItemClickListener(this::onFileClick);
        }
        // split drops trailing empty strings, so ".../files/GPX/Imported" and ".../files/GPX/"
        // both end in their last folder name. A path with fewer than three segments would throw
        // ArrayIndexOutOfBoundsException here.
        String[] tmpNames=path.split("/");
        String folderName = tmpNames[tmpNames.length-1] ;
        String folder1indes = tmpNames[tmpNames.length-2] ;
        String folder2index = tmpNames[tmpNames.length-3];
        // Inside the top Imported folder the import button looks disabled, in line with the
        // refusal in ImportFileButton.
        if (folderName.equals("Imported")&& folder1indes.equals("GPX")&& folder2index.equals("files"))
        {
            import_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
        }
        else
        {
            import_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
        }

    }
    /**
     * Handles three kinds of row: the up row at position 0, folders and files. Folders and files
     * use two taps; the first selects and highlights an entry, and a second tap on the same entry
     * opens it.
     */
    private void onFileClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        if (position == 0)
        {
            //Go up a level
            selectedFile=null;
            String[] tmpNames=currentPath.split("/");
            String folderName = tmpNames[tmpNames.length-1] ;
            String folder1indes = tmpNames[tmpNames.length-2] ;
            String folder2index = tmpNames[tmpNames.length-3];
            // ".../com.renvaren.dmd2launcher/files/GPX" is the GPX root, whose parent is the
            // start screen. A folder directly inside GPX goes back to gpxRoot, which relists the
            // root, and deeper folders list their parent.
            if (folderName.equals("GPX") && folder1indes.equals("files") && folder2index.equals("com.renvaren.dmd2launcher"))
            {
                //Root folder.
                setWindowMode(windowMode.root);
            }
            else if (folder1indes.equals("GPX") && folder2index.equals("files"))
            {
                setWindowMode(windowMode.gpxRoot);
            }
            else
            {
                // getParent drops the last segment, so ".../GPX/Trips/Day1" lists ".../GPX/Trips"
                // with no trailing slash.
                viewGpxFiles(new File(currentPath).getParent());
            }

            // In move mode, reaching the GPX root greys out paste again, because pasting into the
            // root itself is refused until a folder is selected.
            if(movingFile)
            {
                if(currentPath.equals(activity.getExternalFilesDir(null) + "/GPX/"))
                {
                    move_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                }
            }
        }
        else if(filesArray.get(position).isDirectory())
        {
            // Reference comparison: both sides come from the same filesArray until viewGpxFiles
            // replaces it.
            if(selectedFile==filesArray.get(position))
            {
                //Open the folder
                setWindowMode(windowMode.gpxFiles);
                // setWindowMode(gpxFiles) lists nothing itself, so the folder is listed here; in
                // move mode the layout change is skipped and only the listing happens.
                viewGpxFiles(filesArray.get(position).getPath());
            }
            else
            {
                // In move mode a selected folder becomes the paste target, so the paste button
                // gets its enabled look.
                if(movingFile)
                {
                    move_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
                }

                //Mark as selected
                selectedFile=filesArray.get(position);
                String[] tmpNames=selectedFile.getPath().split("/");
                String folderName = tmpNames[tmpNames.length-1] ;
                String folder1indes = tmpNames[tmpNames.length-2] ;
                String folder2index = tmpNames[tmpNames.length-3];
                // Four segments are read, so a folder path needs at least four; folders under the
                // external files directory have more than that.
                final String folder3index = tmpNames[tmpNames.length - 4];
                // Restores the previous highlight. prevIsLocked chooses the locked icon for
                // Imported and Recordings and the plain folder icon for others.
                if(previousIcon !=null)
                {
                    if(!prevIsLocked)
                    {
                        previousIcon.setImageDrawable(AppCompatResources.getDrawable(previousIcon.getContext(), R.drawable.ic_filebrowser));
                    }
                    else
                    {
                        previousIcon.setImageDrawable(AppCompatResources.getDrawable(previousIcon.getContext(), R.drawable.ic_filebrowser_locked));
                    }
                }
                // Only the top-level Imported and Recordings folders are locked: their delete and
                // rename look disabled and they get the white locked icon. Any other folder
                // enables both buttons and gets the white plain icon.
                if(folderName.equals("Imported")&& folder1indes.equals("GPX")&&folder2index.equals("files")&&folder3index.equals("com.renvaren.dmd2launcher"))
                {
                    delete_folder_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                    rename_folder_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                    previousIcon = view.findViewById(R.id.map_icon);
                    previousIcon.setImageDrawable(AppCompatResources.getDrawable(previousIcon.getContext(), R.drawable.ic_filebrowser_locked_white));
                    prevIsLocked=true;
                }
                else if(folderName.equals("Recordings")&& folder1indes.equals("GPX")&&folder2index.equals("files")&&folder3index.equals("com.renvaren.dmd2launcher"))
                {
                    delete_folder_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                    rename_folder_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                    previousIcon = view.findViewById(R.id.map_icon);
                    previousIcon.setImageDrawable(AppCompatResources.getDrawable(previousIcon.getContext(), R.drawable.ic_filebrowser_locked_white));
                    prevIsLocked=true;
                }
                else {
                    delete_folder_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
                    rename_folder_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
                    previousIcon = view.findViewById(R.id.map_icon);
                    previousIcon.setImageDrawable(AppCompatResources.getDrawable(previousIcon.getContext(), R.drawable.ic_filebrowser_white));
                    prevIsLocked=false;
                }
            }
        }
        else
        {
            //File Actions
            if(!movingFile && selectedFile==filesArray.get(position))
            {
                //Open file
                OpenFileButton();
            }
            else if(!movingFile)
            {
                // A second tap opens the file through OpenFileButton, and in move mode file taps
                // are ignored so that only folders can be chosen as targets. A first tap reads the
                // current folder to decide which file actions apply.
                String[] tmpNames = currentPath.split("/");
                String folderName = tmpNames[tmpNames.length - 1];
                String folder1indes = tmpNames[tmpNames.length - 2];
                String folder2index = tmpNames[tmpNames.length - 3];

                // Files in the top Imported folder can only be copied out or shared, so the move
                // button is relabelled as copy, and import, delete and rename look disabled.
                if (folderName.equals("Imported")&& folder1indes.equals("GPX")&&folder2index.equals("files"))
                {
                    move_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
                    move_file_button_text.setText(activity.getString(R.string.copy_gpx_file));
                    import_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                    delete_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                    rename_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                }
                else
                {
                    move_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
                    move_file_button_text.setText(activity.getString(R.string.move_gpx_file));
                    import_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
                    delete_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
                    rename_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
                }
                // Share applies to any selected file.
                share_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));


                // The earlier highlight goes back to the blue file icon.
                if (previousIcon != null)
                {
                    previousIcon.setImageDrawable(AppCompatResources.getDrawable(previousIcon.getContext(), R.drawable.ic_gpx_file_format_blue));
                }
                //Mark as selected
                selectedFile = filesArray.get(position);
                // map_icon is looked up in the tapped row's view, so the highlight follows that
                // row.
                previousIcon = view.findViewById(R.id.map_icon);
                previousIcon.setImageDrawable(AppCompatResources.getDrawable(previousIcon.getContext(), R.drawable.ic_gpx_file_format_white));
            }
        }

    }
    /**
     * Deletes the selected folder unless it is the top-level Imported or Recordings folder,
     * checked by the last four path segments. File.delete removes a folder only when it is empty,
     * so deleting a non-empty folder fails; the failure is only logged and no message is shown.
     */
    private void DeleteFolderButton()
    {
        if(selectedFile!=null&&selectedFile.isDirectory())
        {
            String[] tmpNames=selectedFile.getPath().split("/");
            String folderName = tmpNames[tmpNames.length-1] ;
            String folder1indes = tmpNames[tmpNames.length-2] ;
            String folder2index = tmpNames[tmpNames.length-3];
            String folder3index = tmpNames[tmpNames.length-4];

            if(folderName.equals("Imported")&&folder1indes.equals("GPX")&&folder2index.equals("files")&&folder3index.equals("com.renvaren.dmd2launcher"))
            {
                //Can't delete here...
                FancyToast.makeText(activity, activity.getString(R.string.imported_folder_delete_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else if(folderName.equals("Recordings")&&folder1indes.equals("GPX")&&folder2index.equals("files")&&folder3index.equals("com.renvaren.dmd2launcher"))
            {
                //Can't delete here...
                FancyToast.makeText(activity, activity.getString(R.string.recording_folder_delete_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else
            {
                //Can delete
                if(selectedFile.delete())
                {
                    // setWindowMode relists the GPX root and sets currentPath to it, so the call
                    // after it lists the root once more.
                    setWindowMode(windowMode.gpxRoot);
                    selectedFile=null;
                    viewGpxFiles(currentPath);
                }
                else
                {
                    Log.v("DMD2","Failed to delete folder");
                }

            }
        }
        else
        {
            FancyToast.makeText(activity, activity.getString(R.string.select_folder_first), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
        }
    }
    /**
     * Opens an input dialog prefilled with the folder's name, and renameFolderCheck does the
     * checks and the rename. The two fixed folders are refused before any dialog opens.
     */
    private void RenameFolderButton()
    {
        if(selectedFile!=null&&selectedFile.isDirectory())
        {
            String[] tmpNames = selectedFile.getPath().split("/");
            String folderName = tmpNames[tmpNames.length - 1];
            String folder1indes = tmpNames[tmpNames.length - 2];
            String folder2index = tmpNames[tmpNames.length - 3];
            String folder3index = tmpNames[tmpNames.length - 4];

            if(folderName.equals("Imported")&&folder1indes.equals("GPX")&&folder2index.equals("files")&&folder3index.equals("com.renvaren.dmd2launcher"))
            {
                //Can't rename here...
                FancyToast.makeText(activity, activity.getString(R.string.imported_folder_rename_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else if(folderName.equals("Recordings")&&folder1indes.equals("GPX")&&folder2index.equals("files")&&folder3index.equals("com.renvaren.dmd2launcher"))
            {
                //Can't rename here...
                FancyToast.makeText(activity, activity.getString(R.string.recordings_folder_rename_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else
            {
                MaterialDialog mMaterialDialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
                mMaterialDialog.title(R.string.type_renamed_folder_name, null);
                // In the material-dialogs input extension these arguments are hint, hint resource,
                // prefill, prefill resource, input type, maximum length 50, wait for the positive
                // button and allow empty input set to false. The callback therefore runs on OK
                // with a non-empty name.
                DialogInputExtKt.input(mMaterialDialog, null, null, selectedFile.getName(), null, 1, 50, true, false, (materialDialog, charSequence) -> {
                    renameFolderCheck(selectedFile,charSequence.toString());
                    return null;
                });
                // The positive button does nothing of its own; pressing it triggers the input
                // callback above.
                mMaterialDialog.positiveButton(R.string.ok, null, materialDialog -> {
                    return null;
                });
                mMaterialDialog.show();
            }
        }
        else
        {
            FancyToast.makeText(activity, activity.getString(R.string.select_folder_first), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
        }
    }

    /**
     * Refuses the two reserved names, then renames within the same parent. Example:
     * ".../GPX/Trips" renamed to "Hikes" gives sourcePath ".../GPX/" and target ".../GPX//Hikes/",
     * which File normalizes to ".../GPX/Hikes". An existing target or a failed renameTo shows an
     * error and leaves the listing unchanged.
     */
    private void renameFolderCheck(File inputFile, String newDirName)
    {
        if(newDirName.equals("Recordings")||newDirName.equals("Imported"))
        {
            //Can't
            FancyToast.makeText(activity, activity.getString(R.string.not_allowed_folder_name), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
        }
        else
        {
            String sourcePath=inputFile.getPath().substring(0,inputFile.getPath().lastIndexOf("/")+1);

            File dir = new File(sourcePath+"/"+newDirName+"/");
            if (dir.exists())
            {
                FancyToast.makeText(activity, activity.getString(R.string.folder_already_exists), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else
            {
                // renameTo reports failure by returning false rather than by throwing.
                if (!inputFile.renameTo(dir))
                {
                    FancyToast.makeText(activity, activity.getString(R.string.error_renaming_folder), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                }
                else
                {
                    // On success the root is shown again and relisted.
                    setWindowMode(windowMode.gpxRoot);
                    selectedFile=null;
                    viewGpxFiles(currentPath);
                }
            }
        }
    }

    /**
     * Asks for a name prefilled with the default folder-name string, with the same 50-character,
     * non-empty input rules as renaming.
     */
    private void CreateFolderButton()
    {
        MaterialDialog mMaterialDialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
        mMaterialDialog.title(R.string.type_new_folder_name, null);
        DialogInputExtKt.input(mMaterialDialog, null, null, activity.getString(R.string.new_folder_default_name), null, 1, 50, true, false, (materialDialog, charSequence) -> {
            CreateFolder(charSequence.toString());
            return null;
        });
        mMaterialDialog.positiveButton(R.string.ok, null, materialDialog -> {
            return null;
        });
        mMaterialDialog.show();

    }
    /**
     * Refuses the reserved names and folders that already exist. The name is appended directly to
     * currentPath, which ends in a slash at the GPX root where the folder buttons are used:
     * ".../GPX/" plus "Trips" gives ".../GPX/Trips".
     */
    private void CreateFolder(String folderName)
    {
        if(folderName.equals("Recordings")||folderName.equals("Imported"))
        {
            //Can't
            FancyToast.makeText(activity, activity.getString(R.string.not_allowed_folder_name), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
        }
        else
        {
            File dir = new File(currentPath + folderName);
            if (dir.exists())
            {
                FancyToast.makeText(activity, activity.getString(R.string.folder_already_exists), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else
            {
                // mkdirs also creates missing parents and returns false when the folder could not
                // be made.
                if (!dir.mkdirs())
                {
                    FancyToast.makeText(activity, activity.getString(R.string.error_creating_new_folder), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                }
                else
                {
                    setWindowMode(windowMode.gpxRoot);
                    selectedFile=null;
                    viewGpxFiles(currentPath);
                }
            }
        }
    }

    /**
     * Reached on the second tap of a file, so selectedFile is set. Any path containing
     * "/files/GPX/Imported" counts as already loaded and is refused. Otherwise the panel starts
     * closing and the file goes to the interface at once, before the slide-out ends.
     */
    private void OpenFileButton()
    {
        if(selectedFile.getPath().contains("/files/GPX/Imported"))
        {
            FancyToast.makeText(activity, activity.getString(R.string.file_already_loaded), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();

        }
        else
        {
            close();
            browserInterface.LoadGPXFile(selectedFile);
        }
    }


    /**
     * Refused when no folder has been listed, in the top Imported folder and at the GPX root;
     * those checks use the same segment matching as elsewhere.
     */
    private void ImportFileButton()
    {
        if(currentPath!=null)
        {
            String[] tmpNames = currentPath.split("/");
            String folderName = tmpNames[tmpNames.length - 1];
            String folder1indes = tmpNames[tmpNames.length - 2];
            String folder2index = tmpNames[tmpNames.length - 3];
            String folder3index = tmpNames[tmpNames.length - 4];
            if(folderName.equals("Imported")&&folder1indes.equals("GPX")&&folder2index.equals("files")&&folder3index.equals("com.renvaren.dmd2launcher"))
            {
                FancyToast.makeText(activity, activity.getString(R.string.file_import_not_allowed_here), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else if(folderName.equals("GPX")&&folder1indes.equals("files")&&folder2index.equals("com.renvaren.dmd2launcher"))
            {
                FancyToast.makeText(activity, activity.getString(R.string.file_import_not_allowed_here), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else
            {
                // The flag and target folder are stored in preferences before the picker starts,
                // so refreshAfterImport can find them after the activity returns.
                PreferencesInstance.getInstance().getEditor(activity).putBoolean("IMPORTING-GPX", true).apply();
                PreferencesInstance.getInstance().getEditor(activity).putString("IMPORTING-GPX-PATH", currentPath).apply();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("*/*");

                activity.startActivityForResult(intent, 1268);
            }
        }
        else
        {
            FancyToast.makeText(activity, activity.getString(R.string.file_import_not_allowed_here), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
        }

    }
    /**
     * First press, when not moving: records selectedFile as the source, hides the other file
     * buttons, relabels the button as paste and relists the GPX root so a target can be chosen.
     * Nothing happens if no file is selected. Second press: pastes into the selected folder or the
     * open folder and then leaves move mode.
     */
    private void MoveFileButton()
    {
        if(!movingFile)
        {
            if(selectedFile!=null)
            {

                import_file_button.setVisibility(View.INVISIBLE);
                delete_file_button.setVisibility(View.INVISIBLE);
                rename_file_button.setVisibility(View.INVISIBLE);
                rename_file_button.setVisibility(View.INVISIBLE);
                share_file_button.setVisibility(View.INVISIBLE);

                // Files from Imported are copied and others are moved; copyFile makes the same
                // choice from the source path.
                if(selectedFile.getPath().contains("files/GPX/Imported"))
                {
                    move_file_button_text.setText(activity.getString(R.string.move_gpx_file_copy_here));
                }
                else
                {
                    move_file_button_text.setText(activity.getString(R.string.move_gpx_file_move_here));
                }
                // Paste looks disabled until a target folder is selected or a folder other than
                // the root is open.
                move_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                fileToCopy=selectedFile.getPath();
                movingFile=true;
                viewGpxFiles(activity.getExternalFilesDir(null) + "/GPX/");
            }
        }
        else
        {
            //Paste here
            if(currentPath.contains("files/GPX/Imported")||(selectedFile!=null&&selectedFile.isDirectory()&&selectedFile.getPath().contains("files/GPX/Imported")))
            {
                //Can't copy to import folder
                FancyToast.makeText(activity, activity.getString(R.string.cannot_copy_to_this_folder), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else if(selectedFile!=null&&selectedFile.isDirectory())
            {
                // A selected folder takes priority over the open folder. Source
                // ".../GPX/Recordings/track.gpx" with ".../GPX/Trips" selected gives
                // ".../GPX/Trips/track.gpx". Targets inside Imported were refused above by a
                // substring test on both the open path and the selected folder.
                import_file_button.setVisibility(View.VISIBLE);
                delete_file_button.setVisibility(View.VISIBLE);
                rename_file_button.setVisibility(View.VISIBLE);
                rename_file_button.setVisibility(View.VISIBLE);
                share_file_button.setVisibility(View.VISIBLE);

                String sourcePath= fileToCopy;
                String fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
                // movingFile is cleared before setWindowMode so the gpxRoot branch restores the
                // normal folder layout.
                movingFile=false;
                copyFile(fileToCopy,selectedFile.getPath()+"/"+fileName);
                selectedFile=null;
                setWindowMode(windowMode.gpxRoot);
                viewGpxFiles(currentPath);
            }
            else
            {
                //Can't copy here, it's the main folder
                if(currentPath.equals(activity.getExternalFilesDir(null) + "/GPX/"))
                {
                    // At the GPX root with no folder selected there is no target, so the user is
                    // asked to pick one and move mode stays on.
                    move_file_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
                    FancyToast.makeText(activity, activity.getString(R.string.select_folder_first_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                }
                else // move to current folder
                {
                    // Otherwise the open folder is the target. currentPath here has no trailing
                    // slash, so a slash is put before the file name.
                    import_file_button.setVisibility(View.VISIBLE);
                    delete_file_button.setVisibility(View.VISIBLE);
                    rename_file_button.setVisibility(View.VISIBLE);
                    rename_file_button.setVisibility(View.VISIBLE);
                    share_file_button.setVisibility(View.VISIBLE);

                    String sourcePath = fileToCopy;
                    String fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
                    movingFile = false;
                    copyFile(fileToCopy, currentPath+"/" +fileName);
                    selectedFile = null;
                    // movingFile is already false, so the gpxFiles branch resets the file buttons
                    // to their disabled look.
                    setWindowMode(windowMode.gpxFiles);
                    viewGpxFiles(currentPath);
                }

            }
        }

    }
    /**
     * Copies in 1 KB chunks, then deletes the source unless it lies under GPX/Imported, which
     * turns the copy into a move. The source is deleted only after the streams are closed, so an
     * exception during the copy leaves it in place. Errors are only logged. A file pasted into
     * the folder that already holds it is left as it is.
     */
    private void copyFile(String inputPath, String outputPath) {

        InputStream in = null;
        OutputStream out = null;

        try {
            if (new File(inputPath).getCanonicalPath().equals(new File(outputPath).getCanonicalPath())) return;
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            // Each read returns how many bytes it filled, and only that many are written, so a
            // last partial chunk is copied exactly.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();

            // The substring test matches any path containing "files/GPX/Imported", including files
            // deeper inside it.
            if(!inputPath.contains("files/GPX/Imported"))
            {
                //Delete file if not from import folder
                if(!(new File(inputPath)).delete())
                {
                    Log.v("DMD2","Error deleting old file!");
                }
            }

        }
        catch (Exception e)
        {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Needs a selected file. Files whose parent is the top-level Imported folder are refused,
     * judged from the last five segments, e.g.
     * ".../com.renvaren.dmd2launcher/files/GPX/Imported/track.gpx".
     */
    private void DeleteFileButton()
    {
        if(selectedFile!=null&&!selectedFile.isDirectory())
        {
            String[] tmpNames=selectedFile.getPath().split("/");
            String folder1indes = tmpNames[tmpNames.length-2] ;
            String folder2index = tmpNames[tmpNames.length-3];
            String folder3index = tmpNames[tmpNames.length-4];
            String folder4index = tmpNames[tmpNames.length-5];

            if(folder1indes.equals("Imported")&&folder2index.equals("GPX")&&folder3index.equals("files")&&folder4index.equals("com.renvaren.dmd2launcher"))
            {
                //Can't delete here...
                FancyToast.makeText(activity, activity.getString(R.string.file_delete_error_imported), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else
            {
                //Can delete
                if(selectedFile.delete())
                {
                    // The listing is refreshed in place and the layout mode stays the same.
                    selectedFile=null;
                    viewGpxFiles(currentPath);
                }
                else
                {
                    Log.v("DMD2","Failed to delete folder");
                }

            }
        }
        else
        {
            FancyToast.makeText(activity, activity.getString(R.string.file_delete_error_select_first), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
        }
    }
    /**
     * Needs a selected file outside the top Imported folder, checked on the parent segments as in
     * DeleteFileButton. The dialog is prefilled with the name minus its last extension:
     * "track.gpx" gives "track", while a name with no dot, such as "track", stays as it is.
     */
    private void RenameFileButton()
    {
        if(selectedFile!=null&&!selectedFile.isDirectory())
        {
            String[] tmpNames=selectedFile.getPath().split("/");
            String folder1indes = tmpNames[tmpNames.length-2] ;
            String folder2index = tmpNames[tmpNames.length-3];
            String folder3index = tmpNames[tmpNames.length-4];
            String folder4index = tmpNames[tmpNames.length-5];

            if(folder1indes.equals("Imported")&&folder2index.equals("GPX")&&folder3index.equals("files")&&folder4index.equals("com.renvaren.dmd2launcher"))
            {
                //Can't rename here...
                FancyToast.makeText(activity, activity.getString(R.string.file_rename_imported_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else
            {
                //Can rename
                String currentName = selectedFile.getName().replace("."+selectedFile.getName().substring(selectedFile.getName().lastIndexOf(".") + 1),"");
                // replace removes every occurrence of ".gpx" in the name, so "a.gpx.gpx" is
                // prefilled as "a".
                MaterialDialog mMaterialDialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
                mMaterialDialog.title(R.string.file_rename_dialog_title, null);
                DialogInputExtKt.input(mMaterialDialog, null, null, currentName, null, 1, 50, true, false, (materialDialog, charSequence) -> {
                    renameFileCheck(selectedFile,charSequence.toString());
                    return null;
                });
                mMaterialDialog.positiveButton(R.string.ok, null, materialDialog -> {
                    return null;
                });
                mMaterialDialog.show();
            }
        }
        else
        {
            FancyToast.makeText(activity, activity.getString(R.string.file_delete_error_select_first), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
        }
    }
    /**
     * Always appends ".gpx" to the typed name, whatever the old extension was. Example:
     * ".../GPX/Trips/old.gpx" renamed to "day1" targets ".../GPX/Trips//day1.gpx", which File
     * normalizes to ".../GPX/Trips/day1.gpx". An existing target is refused.
     */
    private void renameFileCheck(File inputFile, String newName)
    {
        String sourcePath=inputFile.getPath().substring(0,inputFile.getPath().lastIndexOf("/")+1);

        File newFile = new File(sourcePath+"/"+newName+".gpx");
        if(newFile.exists())
        {
            FancyToast.makeText(activity, activity.getString(R.string.file_rename_error_already_exist), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
        }
        else
        {
            if(!inputFile.renameTo(newFile))
            {
                FancyToast.makeText(activity, activity.getString(R.string.file_rename_error_other), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
            }
            else
            {
                selectedFile=null;
                viewGpxFiles(currentPath);
            }
        }
    }
    /**
     * Shares the selected file through a FileProvider content Uri whose authority is the package
     * name plus ".provider"; that authority must match a provider declared for the app.
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the file. With nothing selected,
     * or with a folder selected, it does nothing.
     */
    private void ShareFileButton()
    {
        if(selectedFile!=null&&!selectedFile.isDirectory())
        {
            Intent intent = new Intent(Intent.ACTION_SEND);

            Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName()+".provider",selectedFile);

            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_using)));
        }
    }

    //********************LOCATIONS*****************

    private List<EntityLocations> locations=null;
    /**
     * Location chosen by the first tap in the list. It is compared by reference with entries of
     * locations, and edit, share and delete act on it.
     */
    private EntityLocations selectedLocation=null;
    /**
     * Rebuilds the list with an extra entry at index 0, whose icon, title and description are
     * "Back" and whose photo is empty, followed by every stored location. The selection is cleared
     * and the three location actions look disabled.
     */
    private void viewLocationsRoot()
    {
        locations=new ArrayList<>();
        EntityLocations entityLocation =new EntityLocations();
        entityLocation.setIcon("Back");
        entityLocation.setTitle("Back");
        entityLocation.setDescription("Back");
        entityLocation.setPhoto("");
        locations.add(entityLocation);
        locations.addAll(DbInstance.getInstance().getLocationsDb().getAllLocations());

        selectedLocation=null;

        location_share_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
        location_delete_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));
        edit_location_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box_disabled));

        if (!locations.isEmpty())
        {
            LocationsBrowser fileAdapter = new LocationsBrowser(activity, R.layout.map_filebrowser_location_list_line, locations, browserInterface);
            FilesList.setAdapter(fileAdapter);
            FilesList.setOnItemClickListener(this::onLocationClick);
        }
    }
    /**
     * Index 0 returns to the start screen. A second tap on the selected location hands it to the
     * interface for its details, and a first tap selects it and gives edit, share and delete their
     * enabled look.
     */
    private void onLocationClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        if(locations!=null&&locations.get(position)!=null)
        {
            if (position == 0)
            {
                //Go up a level
                setWindowMode(windowMode.root);
            }
            else if(locations.get(position)==selectedLocation)
            {
                selectedLocation = locations.get(position);
                viewLocationDetails();
            }
            else
            {
                edit_location_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
                location_share_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
                location_delete_button.setBackground(AppCompatResources.getDrawable(activity, R.drawable.button_box));
                selectedLocation = locations.get(position);
            }
        }
    }
    /**
     * Sends plain text holding a map query link, with latitude and longitude joined by a comma,
     * such as "...?q=45.5,-73.6", through a chooser.
     */
    private void shareLocation()
    {
        if(selectedLocation!=null)
        {
            String url = "https://maps.google.com/?q=" + selectedLocation.getLatitude() + "," + selectedLocation.getLongitude();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");

            activity.startActivity(Intent.createChooser(sendIntent,activity.getString(R.string.share_using)));
        }
        else
        {
            FancyToast.makeText(activity, activity.getString(R.string.location_action_error_select_first), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
        }

    }
    /**
     * Removes the photo and its thumbnail when the location has one:
     * ".../LocationPhotos/Photo_X.jpg" also removes ".../LocationPhotos/Photo_X_thumb.jpg". File
     * failures are only logged. The row is then deleted by id, the list is rebuilt and the
     * interface reloads user locations.
     */
    private void deleteLocation()
    {
        if(selectedLocation!=null)
        {
            if(!selectedLocation.getPhoto().equals(""))
            {
                if(!(new File(selectedLocation.getPhoto())).delete())
                {
                    Log.v("DMD2","Could not delete photo file");
                }
                if(!(new File(selectedLocation.getPhoto().replace(".jpg","")+"_thumb.jpg")).delete())
                {
                    Log.v("DMD2","Could not delete photo file");
                }
            }
            // The row is deleted even when a photo file could not be.
            DbInstance.getInstance().getLocationsDb().deleteById(selectedLocation.getId());
            selectedLocation=null;
            viewLocationsRoot();
            browserInterface.ReloadUserLocation();
        }
        else
        {
            FancyToast.makeText(activity, activity.getString(R.string.location_action_error_select_first), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
        }

    }



    //*****************LOCATIONS SAVE*******************
    private TextInputEditText location_title_textInput;
    /**
     * Form inputs and the icon view, rebound each time saveLocationShow or editLocation inflates
     * the form; saveLocation reads the text from them.
     */
    private TextInputEditText location_description_textInput;
    private ImageView location_icon;
    /**
     * Coordinates for the form, set by saveLocationShow or editLocation; saveLocation(false)
     * stores them on the new row.
     */
    private GeoPoint locationPoint;
    /**
     * Name of the chosen pin, one of the names listed in setMapIcon. It is passed to
     * GPXTools.ReturnDrawableWaypoint to draw the pin and stored as the location's icon.
     */
    private String locationIcon="default";

    /**
     * Form content, its buttons and the pin selector, which setMapIcon and onCatClick swap.
     */
    private ConstraintLayout LocationSaveContent, LocationSaveContentButtons, PinSelectorContent;
    private ImageView location_photo;
    /**
     * Opens the form for a new location at geopoint and replaces any panel at once, with no
     * animation. An empty title, description or icon falls back to a default. photoTaken and
     * photoThumb are reset so that cancel and clear delete only photos taken in this form.
     */
    public void saveLocationShow(String title, String description, final GeoPoint geopoint, String iconName)
    {
        if(inflatedView!=null)
        {
            toAttachUi.removeView(inflatedView);
            inflatedView=null;
        }
        photoTaken=null;
        photoThumb=null;

        // "HH" is the 24-hour clock, so 15:04:05 prints as "15:04:05". The device's default
        // locale is used.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateobj = Calendar.getInstance().getTime();
        String dateAsString = df.format(dateobj);
        // The default title is the default-title string, a hyphen and the current time in the
        // pattern above.
        String defaultTitle = activity.getString(R.string.location_default_title)+"-"+dateAsString;
        // A point at 45.5, -73.6 gets the default description string, a space and "45.5,-73.6".
        String defaultDescription = activity.getString(R.string.location_default_description)+" "+geopoint.getLatitude()+","+geopoint.getLongitude();
        if(title.equals(""))
        {
            title=defaultTitle;
        }
        if(description.equals(""))
        {
            description=defaultDescription;
        }
        if(iconName.equals(""))
        {
            iconName="default";
        }
        // locationIcon and locationPoint carry these values to saveLocation.
        locationIcon=iconName;
        locationPoint =geopoint;

        inflatedView = activity.getLayoutInflater().inflate(R.layout.map_filebrowser_location_save, toAttachUi,false);
        location_title_textInput=inflatedView.findViewById(R.id.location_title_textInput);
        // Leaving a text field hides the soft keyboard.
        location_title_textInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideKeyboard(v);
            }
        });
        location_title_textInput.setText(title);
        location_description_textInput=inflatedView.findViewById(R.id.location_description_textInput);
        location_description_textInput.setText(description);
        location_description_textInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideKeyboard(v);
            }
        });

        location_icon=inflatedView.findViewById(R.id.location_icon);
        Drawable icon= AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint(iconName));
        location_icon.setImageDrawable(icon);
        // Tapping the pin opens the selector grid inside the same form.
        location_icon.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {setMapIcon();}, location_icon);
        });

        location_photo=inflatedView.findViewById(R.id.location_photo);
        // Tapping the photo starts a capture through addPhoto.
        location_photo.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {addPhoto();}, location_photo);
        });
        ConstraintLayout cancelButton = inflatedView.findViewById(R.id.cancel_folder_button);
        // Photo files taken in this form are deleted as soon as cancel is tapped, before the call
        // that closes the panel.
        cancelButton.setOnClickListener(v -> {
            if(photoTaken!=null && photoTaken.exists())
            {
                photoTaken.delete();
            }
            if(photoThumb!=null && photoThumb.exists())
            {
                photoThumb.delete();
            }
            Animate.buttonPressCallback(this::close, cancelButton);
        });
        ConstraintLayout doneButton = inflatedView.findViewById(R.id.save_button);
        // Saving inserts a new row and returns to the location list.
        doneButton.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {
                saveLocation(false);
            }, doneButton);
        });
        ConstraintLayout clearButton = inflatedView.findViewById(R.id.clear_fields_button);
        // Clear deletes this form's photo files, resets the icon and photo path, empties both
        // fields and shows the add-picture placeholder again.
        clearButton.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {
                if(photoTaken!=null && photoTaken.exists())
                {
                    photoTaken.delete();
                }
                if(photoThumb!=null && photoThumb.exists())
                {
                    photoThumb.delete();
                }
                locationIcon="default"; photoPath="";
                location_title_textInput.setText("");
                location_description_textInput.setText("");

                Drawable icon1= AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint("default"));
                location_icon.setImageDrawable(icon1);
                location_photo.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_picture_add));

            }, clearButton);
        });

        LocationSaveContent=inflatedView.findViewById(R.id.LocationSaveContent);
        LocationSaveContentButtons=inflatedView.findViewById(R.id.LocationSaveContentButtons);
        PinSelectorContent=inflatedView.findViewById(R.id.PinSelectorContent);

        // CatGrid is the pin grid that setMapIcon fills.
        CatGrid=inflatedView.findViewById(R.id.CatGrid);

        inflatedView.setVisibility(View.INVISIBLE);
        toAttachUi.addView(inflatedView);
        Animate.viewSlideInUp(inflatedView);
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
    }
    /**
     * With edit set, it updates the selected location's row field by field on the database writer.
     * Otherwise it inserts a new entity built from the form, locationIcon, photoPath and
     * locationPoint. Both paths then return to the browser on the location list and have the
     * interface reload user locations.
     */
    private void saveLocation(boolean edit)
    {
        if(edit)
        {
            // The id and entity are captured before the writer task, because the list rebuilt
            // below sets selectedLocation to null.
            long locationID=selectedLocation.getId();
            final EntityLocations edited=selectedLocation;
            DbInstance.getInstance().getDbWriter().execute(() -> {
                // The text fields are read inside the writer task, and a null Editable becomes an
                // empty string.
                String title1 = location_title_textInput.getText() != null ? location_title_textInput.getText().toString() : "";
                DbInstance.getInstance().getLocationsDb().updateTitle(title1, locationID);
                String desc1 = location_description_textInput.getText() != null ? location_description_textInput.getText().toString() : "";
                DbInstance.getInstance().getLocationsDb().updateDescription(desc1, locationID);
                DbInstance.getInstance().getLocationsDb().updateIcon(locationIcon, locationID);
                DbInstance.getInstance().getLocationsDb().updatePhotoPath(photoPath, locationID);
                // Show-on-map and coordinates are written back unchanged from the edited location,
                // since the form cannot change them.
                DbInstance.getInstance().getLocationsDb().updateShowOnMap(edited.getShowOnMap(), locationID);
                DbInstance.getInstance().getLocationsDb().updateLatitude(edited.getLatitude(), locationID);
                DbInstance.getInstance().getLocationsDb().updateLongitude(edited.getLongitude(), locationID);
            });
        }
        else //Save new location
        {
            EntityLocations locations = new EntityLocations();
            String title = location_title_textInput.getText() != null ? location_title_textInput.getText().toString() : "";
            String desc = location_description_textInput.getText() != null ? location_description_textInput.getText().toString() : "";
            locations.setTitle(title);
            locations.setDescription(desc);
            locations.setIcon(locationIcon);
            locations.setPhoto(photoPath);
            locations.setShowOnMap(locations.getShowOnMap());
            locations.setLatitude(locationPoint.getLatitude());
            locations.setLongitude(locationPoint.getLongitude());
            // The insert runs directly here, not on the writer used for edits.
            DbInstance.getInstance().getLocationsDb().insert(locations);
        }
        //Go back to file browser.
        toAttachUi.removeView(inflatedView);
        // With the panel nulled, showBrowser inflates a fresh browser, which opens on the root
        // screen; setWindowMode then switches it to the location list.
        inflatedView = null;

        showBrowser();
        setWindowMode(windowMode.locationRoot);
        browserInterface.ReloadUserLocation();

    }
    /**
     * Hides the soft keyboard using the token of the window the view is attached to.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Photo path for the form, "" when there is none. processPhoto sets it after a capture,
     * editLocation loads it from the location, clear empties it and saveLocation stores it.
     */
    private String photoPath="";
    /**
     * Without camera permission it only requests the permission, so the user taps again once it is
     * granted. With permission it creates an empty file in LocationPhotos named from the current
     * time, as "Photo_yyyyMMdd_HHmmss.jpg", and asks a camera app to write the picture there.
     */
    public void addPhoto() {
        // Deletes the photo at photoPath and its "_thumb.jpg" sibling before a new capture.
        if(photoPath!=null)
        {
            (new File(photoPath)).delete();
            (new File(photoPath.replace(".jpg","")+"_thumb.jpg")).delete();
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 101010);
        } else {
            File modelDir = new File(activity.getExternalFilesDir(null) + "/LocationPhotos");
            if (!modelDir.exists()) {
                if (!modelDir.mkdirs()) {
                    Log.v("DMD2", "Error creating Location Photos Folder");
                }
            }
            // Locale.UK keeps the timestamp in ASCII digits whatever the device locale is.
            String timStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK).format(new Date());
            String imageFileName = activity.getExternalFilesDir(null) + "/LocationPhotos/Photo_" + timStamp + ".jpg";
            photoTaken = new File(imageFileName);
            boolean photoFileCreated=false;
            try {
                // createNewFile returns false when the file already exists, as for a second
                // capture within the same second, and the method then stops.
                photoFileCreated=photoTaken.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(!photoFileCreated)
            {
                Log.v("DMD2", "Failed to create photo file: " + photoTaken.getAbsolutePath());
                return;
            }
            // The camera app writes into this content Uri, which uses the same provider authority
            // as file sharing.
            Uri photoURI = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", photoTaken);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity is null when no app handles image capture; nothing starts and the
            // empty file is left.
            if (intent.resolveActivity(activity.getPackageManager()) != null)
            {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // The result goes to the host activity under request code 101011, and processPhoto
                // builds the thumbnail from photoTaken.
                activity.startActivityForResult(intent, 101011);

            }
        }
    }
    /**
     * photo_thumb is the decoded thumbnail passed from the worker thread to the UI post;
     * photoTaken is the full photo file and photoThumb its "_thumb.jpg" sibling.
     */
    private Bitmap photo_thumb=null;
    private File photoTaken=null;
    private File photoThumb=null;
    /**
     * Does nothing unless the capture file exists. Otherwise it sets photoPath, builds the
     * thumbnail on a new thread and posts to the main looper to show it, because views may be
     * changed only on the main thread.
     */
    public void processPhoto()
    {
        if(photoTaken!=null && photoTaken.exists())
        {
            photoPath=photoTaken.getPath();
            Handler uihandler = new Handler(Looper.getMainLooper());

            new Thread(()->{

                createPhotoThumb(photoTaken);
                uihandler.post(()->{

                    location_photo.setImageBitmap(photo_thumb);
                    location_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);

                });
            }).start();
        }
    }
    /**
     * Decodes the full image and scales it to exactly 800x450 when wider than tall, else 450x800,
     * ignoring the original ratio; a square photo gets the portrait size. The thumbnail is saved
     * as JPEG at quality 60 beside the photo, "Photo_X.jpg" giving "Photo_X_thumb.jpg", and then
     * decoded back into photo_thumb.
     */
    private void createPhotoThumb(File selectedfile)
    {
        Bitmap original = BitmapFactory.decodeFile(selectedfile.getPath());
        int nh = original.getHeight();
        int nw = original.getWidth();
        Bitmap shrinked;
        if (nw>nh)
        {
            shrinked = Bitmap.createScaledBitmap(original, 800, 450, false);
        }
        else
        {
            shrinked = Bitmap.createScaledBitmap(original, 450, 800, false);
        }
        // photoThumb is set only for paths containing "jpg"; the names addPhoto creates end in
        // ".jpg".
        if(selectedfile.getPath().contains("jpg")) {
            photoThumb=new File(selectedfile.getPath().replace(".jpg","")+"_thumb.jpg");
        }

        try {
            FileOutputStream output = new FileOutputStream(photoThumb);
            shrinked.compress(Bitmap.CompressFormat.JPEG, 60, output);
            output.flush();
            output.close();
            // Recycling frees both bitmaps' pixel memory, and photo_thumb is decoded again from
            // the saved file below.
            original.recycle();
            shrinked.recycle();
        } catch (Exception e) {
            Log.v("DMD2",e.getMessage());
        }
        photo_thumb = BitmapFactory.decodeFile(photoThumb.getPath());
    }
    private GridView CatGrid;
    private List<String> CategoryList=null;
    /**
     * Hides the form and its buttons and shows the pin grid. These names are the values stored as
     * a location's icon and passed to GPXTools.ReturnDrawableWaypoint, so renaming one here
     * changes what gets saved.
     */
    private void setMapIcon()
    {
        LocationSaveContent.setVisibility(View.INVISIBLE);
        LocationSaveContentButtons.setVisibility(View.GONE);
        PinSelectorContent.setVisibility(View.VISIBLE);
        CategoryList=new ArrayList<>();
        CategoryList.add("Default");
        CategoryList.add("Restaurant");
        CategoryList.add("Bar");
        CategoryList.add("Gas Station");
        CategoryList.add("Summit");
        CategoryList.add("Lodging");
        CategoryList.add("Civil");
        CategoryList.add("Campground");
        CategoryList.add("Scenic Area");
        CategoryList.add("ATV");
        CategoryList.add("Car Repair");
        CategoryList.add("Church");
        CategoryList.add("Restricted Area");
        CategoryList.add("Information");
        CategoryList.add("Fishing Area");
        CategoryList.add("Shopping Center");
        CategoryList.add("Flag, Red");
        CategoryList.add("Flag, Green");
        CategoryList.add("Flag, Blue");
        CategoryList.add("Drinking Water");
        CategoryList.add("Park");
        CategoryList.add("Residence");
        CategoryList.add("Military");
        CategoryList.add("Crossing");
        CategoryList.add("Cave");
        CategoryList.add("Danger Area");
        CategoryList.add("Ferry");
        CategoryList.add("Cemetery");
        CategoryList.add("Anchor");
        CategoryList.add("Amusement Park");
        CategoryList.add("Picnic Area");
        CategoryList.add("Bank");
        CategoryList.add("Hospital");
        CategoryList.add("Pharmacy");
        CategoryList.add("Telephone");
        CategoryList.add("Airport");
        CategoryList.add("Restrooms");
        CategoryList.add("Swimming Area");
        CategoryList.add("Parking");
        CategoryList.add("RV Park");
        CategoryList.add("Dam");
        CategoryList.add("Police");
        CategoryList.add("Toll Booth");
        CategoryList.add("End");

        // The grid adapter gets the names, and onCatClick maps a tapped position back into the
        // same list.
        LocationsCatGrid gridAdapter = new LocationsCatGrid(activity, R.layout.map_filebrowser_icons_grid, CategoryList);
        CatGrid.setAdapter(gridAdapter);
        CatGrid.setOnItemClickListener(this::onCatClick);

    }
    /**
     * Stores the tapped name as locationIcon, redraws the pin and swaps the form back in, all
     * inside the press callback.
     */
    private void onCatClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        if(view!=null)
        {
            Animate.buttonPressCallback(() -> {
                locationIcon = CategoryList.get(position);
                Drawable icon = AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint(locationIcon));
                location_icon.setImageDrawable(icon);

                LocationSaveContent.setVisibility(View.VISIBLE);
                LocationSaveContentButtons.setVisibility(View.VISIBLE);
                PinSelectorContent.setVisibility(View.GONE);
            }, view);
        }
    }

    /**
     * Entries of the category grid: three fixed entries, Back, All and OnMap, at indexes 0 to 2,
     * followed by each distinct icon name.
     */
    private List<String> availableTypes=null;
    /**
     * Shows the category grid only when at least one location exists; otherwise nothing happens.
     * Icons are added once each, in the order the database returns locations: icons Bar, Bar,
     * Summit give Back, All, OnMap, Bar, Summit.
     */
    private void locationShowCat()
    {
        List<EntityLocations> locations=DbInstance.getInstance().getLocationsDb().getAllLocations();
        if(!locations.isEmpty())
        {
            LocationsCatContent.setVisibility(View.VISIBLE);
            FileBrowserContent.setVisibility(View.INVISIBLE);
            FileBrowserFolderButtons.setVisibility(View.INVISIBLE);
            FileBrowserFileButtons.setVisibility(View.INVISIBLE);
            LocationsRootButtons.setVisibility(View.INVISIBLE);
            availableTypes=new ArrayList<>();
            availableTypes.add("Back");
            availableTypes.add("All");
            availableTypes.add("OnMap");
            for(EntityLocations location: locations)
            {
                if(!availableTypes.contains(location.getIcon()))
                {
                    availableTypes.add(location.getIcon());
                }
            }
            LocationsCatGrid gridAdapter = new LocationsCatGrid(activity, R.layout.map_filebrowser_icons_grid, availableTypes);
            location_view_cats_grid.setAdapter(gridAdapter);
            location_view_cats_grid.setOnItemClickListener(this::onLocationCatClick);
        }
    }
    /**
     * Acts 200 ms after the tap, on the main looper. All shows the full list, OnMap shows a Back
     * entry followed by locations marked to show on the map, Back hides the grid and any other
     * entry lists the locations with that icon.
     */
    private void onLocationCatClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        if (view != null && availableTypes != null)
        {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if(availableTypes.get(position).equals("All"))
                {
                    LocationsCatContent.setVisibility(View.INVISIBLE);
                    FileBrowserContent.setVisibility(View.VISIBLE);
                    FileBrowserFolderButtons.setVisibility(View.INVISIBLE);
                    FileBrowserFileButtons.setVisibility(View.INVISIBLE);
                    LocationsRootButtons.setVisibility(View.VISIBLE);
                    viewLocationsRoot();
                }
                else if(availableTypes.get(position).equals("OnMap"))
                {
                    // The list starts with the same Back entry that viewLocationsRoot uses.
                    List<EntityLocations> locations=new ArrayList<>();
                    EntityLocations entityLocation =new EntityLocations();
                    entityLocation.setIcon("Back");
                    entityLocation.setTitle("Back");
                    entityLocation.setDescription("Back");
                    entityLocation.setPhoto("");
                    locations.add(entityLocation);
                    locations.addAll(DbInstance.getInstance().getLocationsDb().getAllLocationsShownOnMap());
                    if(!locations.isEmpty())
                    {
                        LocationsCatContent.setVisibility(View.INVISIBLE);
                        FileBrowserContent.setVisibility(View.VISIBLE);
                        FileBrowserFolderButtons.setVisibility(View.INVISIBLE);
                        FileBrowserFileButtons.setVisibility(View.INVISIBLE);
                        LocationsRootButtons.setVisibility(View.VISIBLE);

                        LocationsBrowser fileAdapter = new LocationsBrowser(activity, R.layout.map_filebrowser_location_list_line, locations, browserInterface);
                        FilesList.setAdapter(fileAdapter);
                        FilesList.setOnItemClickListener(this::onLocationClick);
                    }
                    else
                    {
                        FancyToast.makeText(activity, activity.getString(R.string.category_filter_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                    }


                }
                else if(availableTypes.get(position).equals("Back"))
                {
                    // Back only hides the grid; the list beneath keeps what was last shown.
                    LocationsCatContent.setVisibility(View.INVISIBLE);
                    FileBrowserContent.setVisibility(View.VISIBLE);
                    FileBrowserFolderButtons.setVisibility(View.INVISIBLE);
                    FileBrowserFileButtons.setVisibility(View.INVISIBLE);
                    LocationsRootButtons.setVisibility(View.VISIBLE);
                }
                else
                {
                    List<EntityLocations> locations=new ArrayList<>();
                    EntityLocations entityLocation =new EntityLocations();
                    entityLocation.setIcon("Back");
                    entityLocation.setTitle("Back");
                    entityLocation.setDescription("Back");
                    entityLocation.setPhoto("");
                    locations.add(entityLocation);
                    locations.addAll(DbInstance.getInstance().getLocationsDb().getAllLocationsForIcon(availableTypes.get(position)));
                    if(!locations.isEmpty())
                    {
                        LocationsCatContent.setVisibility(View.INVISIBLE);
                        FileBrowserContent.setVisibility(View.VISIBLE);
                        FileBrowserFolderButtons.setVisibility(View.INVISIBLE);
                        FileBrowserFileButtons.setVisibility(View.INVISIBLE);
                        LocationsRootButtons.setVisibility(View.VISIBLE);

                        LocationsBrowser fileAdapter = new LocationsBrowser(activity, R.layout.map_filebrowser_location_list_line, locations, browserInterface);
                        FilesList.setAdapter(fileAdapter);
                        FilesList.setOnItemClickListener(this::onLocationClick);
                    }
                    else
                    {
                        viewLocationsRoot();
                    }
                }
            }, 200);

        }

    }

    //*****************LOCATIONS SHOW**********************************************
    public void LocationShow(final EntityLocations entityLocations)
    {
        // A panel that is shown slides out first and the card is built in the animation's
        // completion; with no panel the card is built at once. close is not used here, so the
        // bottom menu stays disabled.
        if(inflatedView!=null)
        {
            Animate.viewSlideOutDownCallback(inflatedView, new Animate.animationEnd() {
                @Override
                public void complete()
                {
                    toAttachUi.removeView(inflatedView);
                    inflatedView=null;
                    LocationShowPost(entityLocations);
                }
            });
        }
        else
        {
            LocationShowPost(entityLocations);
        }

    }
    /**
     * Builds the read-only card for one location: title, description, the full-size photo or a
     * default picture when the path is empty, and the pin icon from its name.
     */
    private void LocationShowPost(final EntityLocations entityLocations)
    {
        inflatedView = activity.getLayoutInflater().inflate(R.layout.map_filebrowser_location_view, toAttachUi,false);
        TextView title = inflatedView.findViewById(R.id.Waypoint_info_title);
        title.setText(entityLocations.getTitle());
        TextView desc = inflatedView.findViewById(R.id.Waypoint_info_desc);
        desc.setText(entityLocations.getDescription());

        ImageView image = inflatedView.findViewById(R.id.location_photo);
        if(entityLocations.getPhoto().equals(""))
        {
            image.setImageDrawable(AppCompatResources.getDrawable(image.getContext(), R.drawable.ic_image_default));

        }
        else
        {
            // decodeFile reads the full photo, not the thumbnail, and returns null when the file
            // cannot be decoded, which leaves the image empty.
            Bitmap thumb = BitmapFactory.decodeFile(entityLocations.getPhoto());
            image.setImageBitmap(thumb);
        }

        ImageView icon = inflatedView.findViewById(R.id.location_icon);
        Drawable iconDrawable = AppCompatResources.getDrawable(image.getContext(), GPXTools.ReturnDrawableWaypoint(entityLocations.getIcon()));
        icon.setImageDrawable(iconDrawable);

        ConstraintLayout closeButton = inflatedView.findViewById(R.id.waypoint_close_button);
        closeButton.setOnClickListener(v -> {
            Animate.buttonPressCallback(this::close, closeButton);
        });
        ConstraintLayout showButton = inflatedView.findViewById(R.id.waypoint_hide_button);
        // Toggles show-on-map: the new value is taken once here, written to the row on the writer
        // thread and set on the entity. The card then closes and the interface reloads user
        // locations.
        showButton.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {
                final boolean show = !entityLocations.getShowOnMap();
                DbInstance.getInstance().getDbWriter().execute(() -> {
                    long ID=entityLocations.getId();
                    DbInstance.getInstance().getLocationsDb().updateShowOnMap(show,ID);
                });
                entityLocations.setShowOnMap(show);
                close();
                browserInterface.ReloadUserLocation();
            }, showButton);
        });
        // Closes the card, then shares the same map link text as shareLocation.
        ConstraintLayout shareButton = inflatedView.findViewById(R.id.waypoint_share_button);
        shareButton.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {
                close();
                String url = "https://maps.google.com/?q=" + entityLocations.getLatitude() + "," + entityLocations.getLongitude();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");

                activity.startActivity(Intent.createChooser(sendIntent,activity.getString(R.string.share_using)));
            }, shareButton);
        });
        // Closes the card and offers apps for a "google.navigation:q=lat,lon" view Uri through a
        // chooser; a failure to start is only logged.
        ConstraintLayout navigateButton = inflatedView.findViewById(R.id.waypoint_navigate_button);
        navigateButton.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {
                close();

                String lat = String.valueOf(entityLocations.getLatitude());
                String log = String.valueOf(entityLocations.getLongitude());
                try
                {
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + log);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    activity.startActivity(Intent.createChooser(mapIntent,activity.getResources().getString(R.string.select_app)));

                }
                catch (Exception e)
                {
                    Log.v("DMD2",e.toString());
                }
            }, navigateButton);
        });

        // A location shown on the map keeps the layout's own text; only a hidden one gets the show
        // label.
        TextView showButtonText = inflatedView.findViewById(R.id.waypoint_hide_button_text);
        if(!entityLocations.getShowOnMap())
        {
            showButtonText.setText(R.string.location_show);
        }

        inflatedView.setVisibility(View.INVISIBLE);
        toAttachUi.addView(inflatedView);
        Animate.viewSlideInUp(inflatedView);
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
    }

    /**
     * Hands the selected location to the interface, which decides how its details appear.
     */
    private void viewLocationDetails()
    {
        if(selectedLocation!=null)
        {
            browserInterface.ViewLocation(selectedLocation);
        }
    }

    /**
     * Button entry for editing; nothing happens without a selected location.
     */
    private void editLocation()
    {
        if(selectedLocation!=null)
        {
            editLocation(selectedLocation);
        }
    }
    /**
     * Opens the form prefilled for an existing location and replaces any panel at once, with no
     * animation. Title, description and the pin drawn come from the argument, while photoPath,
     * locationIcon, locationPoint and the photo files come from selectedLocation, so
     * selectedLocation must be set before this is called.
     */
    public void editLocation(final EntityLocations entityLocation)
    {
        if(inflatedView!=null)
        {
            toAttachUi.removeView(inflatedView);
            inflatedView=null;
        }

        photoPath=selectedLocation.getPhoto();
        locationIcon=selectedLocation.getIcon();
        locationPoint =new GeoPoint(selectedLocation.getLatitude(), selectedLocation.getLongitude());
        // photoTaken and photoThumb point at the stored photo and its thumbnail, so clear deletes
        // those files and a new capture replaces the two fields.
        photoTaken=new File(selectedLocation.getPhoto());
        photoThumb=new File(selectedLocation.getPhoto().replace(".jpg","")+"_thumb.jpg");

        inflatedView = activity.getLayoutInflater().inflate(R.layout.map_filebrowser_location_save, toAttachUi,false);
        location_title_textInput=inflatedView.findViewById(R.id.location_title_textInput);
        location_title_textInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideKeyboard(v);
            }
        });
        location_title_textInput.setText(entityLocation.getTitle());
        location_description_textInput=inflatedView.findViewById(R.id.location_description_textInput);
        location_description_textInput.setText(entityLocation.getDescription());
        location_description_textInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideKeyboard(v);
            }
        });

        location_icon=inflatedView.findViewById(R.id.location_icon);
        Drawable icon= AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint(entityLocation.getIcon()));
        location_icon.setImageDrawable(icon);
        location_icon.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {setMapIcon();}, location_icon);
        });

        location_photo=inflatedView.findViewById(R.id.location_photo);
        // The thumbnail is shown only when the full photo still exists; a missing file or an empty
        // path shows the default picture.
        if(!entityLocation.getPhoto().equals("")) {
            if (new File(entityLocation.getPhoto()).exists()) {
                Bitmap thumb = BitmapFactory.decodeFile(photoThumb.getPath());
                location_photo.setImageBitmap(thumb);
            } else {
                location_photo.setImageDrawable(AppCompatResources.getDrawable(location_photo.getContext(), R.drawable.ic_image_default));
            }
        }
        else
        {
            location_photo.setImageDrawable(AppCompatResources.getDrawable(location_photo.getContext(), R.drawable.ic_image_default));
        }
        location_photo.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {addPhoto();}, location_photo);
        });
        ConstraintLayout cancelButton = inflatedView.findViewById(R.id.cancel_folder_button);
        // Cancel deletes the photo files only when photoPath no longer matches the stored photo,
        // as after a new capture or a clear, then returns to the location list without saving.
        cancelButton.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {

                if(!photoPath.equals(entityLocation.getPhoto()))
                {
                    photoTaken.delete();
                    photoThumb.delete();
                }
                toAttachUi.removeView(inflatedView);
                inflatedView=null;
                showBrowser();
                setWindowMode(windowMode.locationRoot);
            }, cancelButton);
        });
        ConstraintLayout doneButton = inflatedView.findViewById(R.id.save_button);
        // Done writes the changes through saveLocation(true).
        doneButton.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {
                saveLocation(true);
            }, doneButton);
        });
        ConstraintLayout clearButton = inflatedView.findViewById(R.id.clear_fields_button);
        // Unlike cancel, clear deletes the current photo files at once, including the stored photo
        // when no new one was taken.
        clearButton.setOnClickListener(v -> {
            Animate.buttonPressCallback(() -> {
                if(photoTaken!=null && photoTaken.exists())
                {
                    photoTaken.delete();
                }
                if(photoThumb!=null && photoThumb.exists())
                {
                    photoThumb.delete();
                }
                locationIcon="default"; photoPath="";
                location_title_textInput.setText("");
                location_description_textInput.setText("");

                Drawable icon1= AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint("default"));
                location_icon.setImageDrawable(icon1);
                location_photo.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_picture_add));

            }, clearButton);
        });

        LocationSaveContent=inflatedView.findViewById(R.id.LocationSaveContent);
        LocationSaveContentButtons=inflatedView.findViewById(R.id.LocationSaveContentButtons);
        PinSelectorContent=inflatedView.findViewById(R.id.PinSelectorContent);

        CatGrid=inflatedView.findViewById(R.id.CatGrid);

        inflatedView.setVisibility(View.INVISIBLE);
        toAttachUi.addView(inflatedView);
        Animate.viewSlideInUp(inflatedView);
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
    }

}
