/*
 * Shows a dialog box over the map that lists the loaded GPX files, with Open, Options, Remove all
 * and Close buttons, and lets a game controller drive it. showBox inflates the layout, wires the
 * buttons, slides the content in, fills the list and registers a dialog-priority
 * ControllerListener. closeBox unregisters that listener and removes the view after a zoom-out.
 * onKeyPress moves a highlight between the buttons and the list through selectedButton and
 * filesSelected, using different moves for landscape and portrait. Picking a file animates the map
 * to its bounding box, and Remove all closes user files on a worker thread, then refreshes the
 * list on the main thread.
 */
package com.renvaren.dmd2_map.Ui;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2_map.DataTypes.GpxFile;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.Ui.Adapters.GpxFilesList;
import com.renvaren.dmd2_map.UiManager;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2_utils.controller.ControllerListener;
import com.renvaren.dmd2_utils.controller.KeyPressInterface;

import java.util.ArrayList;
import java.util.List;

public class GpxBoxFilesList implements KeyPressInterface
{
    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    private ControllerListener controllerListener;
    ConstraintLayout Open;
    ConstraintLayout Options;
    ConstraintLayout Close;
    ConstraintLayout RemoveAll;
    ListView filesListView;
    /**
     * Values 1 to 4 select Open, Options, Remove all and Close in that order; 5 means the
     * highlight is in the files list. It starts at 1 to match the highlight placed on Open.
     */
    private int selectedButton = 1;
    /**
     * Row highlighted in the list while selectedButton is 5; it can be -1 after entering an empty
     * list in portrait.
     */
    private int filesSelected = 0;

    ConstraintLayout GpxBoxFilesListContent;
    ConstraintLayout GPXBoxFilesButtons;

    /**
     * Non-null from showBox until the close animation ends; while it is set, showBox refuses to
     * open another box.
     */
    private View inflatedView;

    public GpxBoxFilesList(MapInstance mapInstance, ViewGroup toAttachBoxes)
    {
        this.mapInstance=mapInstance;
        this.toAttachBoxes=toAttachBoxes;
    }

    public boolean showBox()
    {
        // Returns false if the box is already shown or still closing, or if there is no map
        // instance or parent view.
        if(inflatedView!=null || mapInstance==null || toAttachBoxes==null)
        {
            return false;
        }

        // Inflated without attaching, so the buttons can be wired and hidden first; the view is
        // added to toAttachBoxes further down.
        inflatedView=mapInstance.getActivity().getLayoutInflater().inflate(R.layout.gpxbox_fileslist_root,toAttachBoxes , false);
        Open=inflatedView.findViewById((R.id.gpxFilesButton1));
        Open.setOnClickListener(view -> Animate.buttonPressCallback(this::importGPX,Open));

        Options=inflatedView.findViewById((R.id.gpxFilesButton2));

        Close=inflatedView.findViewById((R.id.gpxFilesButton4));
        Close.setOnClickListener(view -> Animate.buttonPressCallback(this::closeBox,Close));

        RemoveAll=inflatedView.findViewById((R.id.gpxFilesButton3));
        // Remove all is active in dmd2 mode with at least one file, or in any mode with two or
        // more files; one file outside dmd2 mode, for example, leaves it inactive. The click
        // handler below repeats the same test, so pressing an inactive button does nothing.
        if((mapInstance.getUiManager().getUiMode()== UiManager.UiMode.dmd2 && mapInstance.getGpxLoader().getLoadedGpxFiles().size()>0) || mapInstance.getGpxLoader().getLoadedGpxFiles().size()>1)
        {
            RemoveAll.setBackground(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_active));
        }
        else
        {
            RemoveAll.setBackground(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_inactive));
        }

        RemoveAll.setOnClickListener(view ->
        {
            if((mapInstance.getUiManager().getUiMode()== UiManager.UiMode.dmd2 && mapInstance.getGpxLoader().getLoadedGpxFiles().size()>0) || mapInstance.getGpxLoader().getLoadedGpxFiles().size()>1)
            {
                Animate.buttonPressCallback(this::removeAllFiles, RemoveAll);
            }
        });

        GpxBoxFilesListContent=inflatedView.findViewById(R.id.GpxBoxFilesListContent);
        GpxBoxFilesListContent.setVisibility(View.INVISIBLE);
        GPXBoxFilesButtons=inflatedView.findViewById(R.id.GPXBoxFilesButtons);
        GPXBoxFilesButtons.setVisibility(View.INVISIBLE);

        Animate.viewSlideFromTop(GpxBoxFilesListContent);
        Animate.viewSlideFromBottom(GPXBoxFilesButtons);


        toAttachBoxes.addView(inflatedView);
        filesListView=inflatedView.findViewById(R.id.GpxBoxFilesList);
        ShowFilesList();

        // Registered at dialog priority and removed again in closeBox; with a controller present,
        // Open starts highlighted.
        controllerListener=new ControllerListener(ControllerListener.priority.dialog,this);
        mapInstance.getControllerManager().addListener(controllerListener);

        if(mapInstance.getControllerManager().isControllerPresent())
        {
            Open.setBackground(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_selected));
        }

        return true;
    }

    public void closeBox()
    {
        if(inflatedView==null || mapInstance==null || toAttachBoxes==null)
        {
            return;
        }

        mapInstance.getUiManager().getGpxBox().setCurrentBoxType(GpxBox.boxType.none);
        // The listener is removed before the 300 ms zoom-out starts, so key presses during the
        // animation no longer reach this box. inflatedView stays set until the end callback clears
        // it, so showBox keeps refusing until then.
        mapInstance.getControllerManager().removeListener(controllerListener);

        YoYo.AnimatorCallback animatorCallback=new YoYo.AnimatorCallback(){
            @Override
            public void call(Animator animator) {
                // Runs when the zoom-out ends; clearing inflatedView here is what lets showBox
                // open the box again.
                toAttachBoxes.removeView(inflatedView);
                inflatedView=null;
            }
        };

        YoYo.with(Techniques.ZoomOut)
                .duration(300)
                .onEnd(animatorCallback)
                .repeat(0)
                .playOn(inflatedView);
    }

    /**
     * Builds a fresh adapter over the current loaded-file list each time it runs, so it also
     * serves as the refresh after removal. With a controller, it clears any list selection and
     * puts the highlight back on Open with selectedButton set to 1.
     */
    private void ShowFilesList()
    {
        filesListView.setAdapter(new GpxFilesList(mapInstance.getActivity(),R.layout.gpxbox_file_list,mapInstance.getGpxLoader().getLoadedGpxFiles()));
        filesListView.setOnItemClickListener(this::onGpxFileClick);

        if(mapInstance.getControllerManager().isControllerPresent())
        {
            filesListView.setSelected(false);
            filesListView.clearChoices();
            filesListView.clearFocus();
            filesListView.requestLayout();
            Open.setBackground(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_selected));
            Open.requestFocus();
            selectedButton=1;
        }
    }

    private void onGpxFileClick(AdapterView<?> adapter, View v, int index, long id)
    {
        itemClickAction(index);
    }

    /**
     * An index outside getLoadedGpxFiles() is ignored. Location following is stopped before the map is
     * animated to the file's bounds.
     */
    private void itemClickAction(int index)
    {
        // With an empty list in portrait, entering the list leaves filesSelected at -1, and
        // pressing enter there arrives here and returns without moving the map.
        if(index<0 || index>=mapInstance.getGpxLoader().getLoadedGpxFiles().size())
        {
            return;
        }
        mapInstance.getMapControls().stopFollowLocation();
        mapInstance.getMapAnimator().animateToBoundingBox(mapInstance.getGpxLoader().getLoadedGpxFiles().get(index).getBoundingBox(),false);
    }

    private void importGPX()
    {
        // Closes the box first, then opens the system document picker for any MIME type.
        closeBox();

        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        // request code handled by the activity's result callback
        mapInstance.getActivity().startActivityForResult(intent,1268);
    }

    /**
     * Only files of type userFile are collected and closed, so files of other types stay listed.
     * If none are found, nothing changes, including the button's look.
     */
    private void removeAllFiles()
    {
        final Handler handler=new Handler(Looper.getMainLooper());
        Thread t=new Thread(() ->
        {
            List<GpxFile> gpxFiles=new ArrayList<>();
            List<GpxFile> files = mapInstance.getGpxLoader().getLoadedGpxFiles();
            for(GpxFile file:files)
            {
                if(file.getType()==GpxFile.gpxType.userFile)
                {
                    gpxFiles.add(file);
                }
            }
            
            if(gpxFiles.size()>0)
            {
                mapInstance.getGpxLoader().CloseGpxFiles(gpxFiles);
                mapInstance.getMapView().map().updateMap();

                // View changes are posted to the main looper because Android views must be changed
                // on the UI thread; the button turns inactive and the list is rebuilt.
                handler.post(() ->
                {
                    RemoveAll.setBackground(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_inactive));
                    ShowFilesList();
                });
            }
        });
        t.start();
    }

    @Override
    public void onKeyPress(ControllerManager.controllerKeys key)
    {
        // Landscape treats the four buttons as one column: up and down step through 1 to 4, left
        // enters the list at its first row, and right returns to Open. Portrait treats them as a
        // 2×2 grid, with Open and Options above Remove all and Close, and the list above the grid.
        if(mapInstance.getActivity().getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
        {
            switch (key)
            {
                // Each of these back-like keys closes the box in either orientation.
                case zoomOutLong:
                case zoomOut:
                case back:
                    closeBox();
                    break;
                case up:
                    if(selectedButton==4)
                    {
                        selectedButton=3;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),Close,RemoveAll);
                    }
                    else if(selectedButton==3)
                    {
                        selectedButton=2;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),RemoveAll,Options);
                    }
                    else if(selectedButton==2)
                    {
                        selectedButton=1;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),Options,Open);
                    }
                    else if(selectedButton==5)
                    {
                        // Stops at row 0; in landscape the highlight stays in the list.
                        if(filesSelected>0)
                        {
                            filesSelected--;
                            filesListView.setSelection(filesSelected);
                        }
                    }
                    break;
                case right:
                    if (selectedButton == 5)
                    {
                        selectedButton = 1;
                        filesListView.setSelector(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.transparent));
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(), RemoveAll, Open);
                    }
                    break;
                case left:
                    // Entering the list from any button resets all four button backgrounds to
                    // active, shows the list selector and starts at row 0.
                    if(selectedButton==1 || selectedButton==2 || selectedButton==3 || selectedButton==4)
                    {
                        selectedButton=5;
                        Open.setBackground(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_active));
                        Options.setBackground(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_active));
                        RemoveAll.setBackground(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_active));
                        Close.setBackground(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_active));
                        filesListView.setSelector(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_selected));
                        filesSelected=0;
                        filesListView.setSelection(filesSelected);
                    }
                    break;
                case down:
                    if(selectedButton==1)
                    {
                        selectedButton=2;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),Open,Options);
                    }
                    else if(selectedButton==2)
                    {
                        selectedButton=3;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),Options,RemoveAll);
                    }
                    else if(selectedButton==3)
                    {
                        selectedButton=4;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),RemoveAll,Close);
                    }
                    else if(selectedButton==5)
                    {
                        // Moves down one row while filesSelected is below the parsed-file count
                        // minus one; otherwise landscape ignores the key.
                        if(filesSelected<mapInstance.getGpxLoader().getParsedGpxFiles().size()-1)
                        {
                            filesSelected++;
                            filesListView.setSelection(filesSelected);
                        }
                    }
                    break;
                case enter:
                    if (selectedButton == 1)
                    {
                        Open.callOnClick();
                    }
                    else if (selectedButton == 2)
                    {
                        Options.callOnClick();
                    }
                    else if (selectedButton == 3)
                    {
                        RemoveAll.callOnClick();
                    }
                    else if (selectedButton == 4)
                    {
                        Close.callOnClick();
                    }
                    else if (selectedButton == 5)
                    {
                        // Enter on the list does the same as tapping that row, through
                        // itemClickAction.
                        itemClickAction(filesSelected);
                    }
                    break;
                default:
                    break;
            }
        }
        else
        {
            switch (key)
            {
                case zoomOutLong:
                case zoomOut:
                case back:
                    closeBox();
                    break;
                case up:
                    // From the bottom row, up moves to the button directly above it: 3 goes to 1
                    // and 4 goes to 2.
                    if(selectedButton==3)
                    {
                        selectedButton=1;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),RemoveAll,Open);
                    }
                    else if(selectedButton==4)
                    {
                        selectedButton=2;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),Close,Options);

                    }
                    else if(selectedButton==1 || selectedButton==2)
                    {
                        // Up from the top row enters the list at its last row. With 3 loaded
                        // files, filesSelected becomes 2; with none, it becomes -1 and
                        // setSelection is skipped.
                        Open.setBackground(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_active));
                        Options.setBackground(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_active));
                        filesListView.setSelector(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.button_selected));

                        selectedButton=5;
                        filesSelected=mapInstance.getGpxLoader().getLoadedGpxFiles().size()-1;
                        if(filesSelected>-1)
                        {
                            filesListView.setSelection(filesSelected);
                        }
                    }
                    else if(selectedButton==5)
                    {
                        if(filesSelected>0)
                        {
                            filesSelected--;
                            filesListView.setSelection(filesSelected);
                        }
                    }
                    break;
                case right:
                    if(selectedButton==1)
                    {
                        selectedButton=2;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),Open,Options);
                    }
                    else if(selectedButton==3)
                    {
                        selectedButton=4;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),RemoveAll,Close);
                    }
                    break;
                case left:
                    if(selectedButton==2)
                    {
                        selectedButton=1;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),Options,Open);
                    }
                    else if(selectedButton==4)
                    {
                        // Moving onto Remove all needs the same active test used in showBox; if it
                        // fails, the highlight stays on Close.
                        if((mapInstance.getUiManager().getUiMode()== UiManager.UiMode.dmd2 && mapInstance.getGpxLoader().getLoadedGpxFiles().size()>0) || mapInstance.getGpxLoader().getLoadedGpxFiles().size()>1)
                        {
                            selectedButton = 3;
                            Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(), Close, RemoveAll);
                        }
                    }
                    break;
                case down:
                    if(selectedButton==1)
                    {
                        // Down from Open goes to Remove all only under the same active test; if it
                        // fails, the highlight stays on Open.
                        if((mapInstance.getUiManager().getUiMode()== UiManager.UiMode.dmd2 && mapInstance.getGpxLoader().getLoadedGpxFiles().size()>0) || mapInstance.getGpxLoader().getLoadedGpxFiles().size()>1)
                        {
                            selectedButton = 3;
                            Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(), Open, RemoveAll);
                        }
                    }
                    else if(selectedButton==2)
                    {
                        selectedButton=4;
                        Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),Options,Close);
                    }
                    else if(selectedButton==5)
                    {
                        if(filesSelected<mapInstance.getGpxLoader().getParsedGpxFiles().size()-1)
                        {
                            filesSelected++;
                            filesListView.setSelection(filesSelected);
                        }
                        else
                        {
                            // Down past the last row, judged by the parsed-file count, leaves the
                            // list, hides its selector and returns the highlight to Open.
                            filesListView.setSelector(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.transparent));
                            selectedButton=1;
                            Animate.setButtonsSelectedMoveTo(mapInstance.getActivity(),RemoveAll,Open);
                            Open.requestFocus();
                        }
                    }
                    break;
                case enter:
                    if (selectedButton == 1)
                    {
                        Open.callOnClick();
                    }
                    else if (selectedButton == 2)
                    {
                        Options.callOnClick();
                    }
                    else if (selectedButton == 3)
                    {
                        RemoveAll.callOnClick();
                    }
                    else if (selectedButton == 4)
                    {
                        Close.callOnClick();
                    }
                    else if (selectedButton == 5)
                    {
                        itemClickAction(filesSelected);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
