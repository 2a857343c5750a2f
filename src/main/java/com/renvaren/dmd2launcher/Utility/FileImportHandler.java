/*
 * Routes an incoming Intent's Uri to an import path. Location links (dmdloc:/geo:) become a
 * GeoPoint that is shown on the map. Files are classified by the extension in their name and
 * copied or downloaded into a per-type folder under the storage directory. KML and KMZ are staged
 * in a Convert folder, turned into GPX and fed back through handleKnownFile, which calls
 * StreamFileIntent to stream or download the file. Both paths end in handleFileOpen, which routes
 * by type to the roadbook, the map or backup restore.
 */
package com.renvaren.dmd2launcher.Utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Menu.MenuEntry;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.OpenRally.OpenRallyDetector;
import com.renvaren.dmd2launcher.Utility.KMLParsing.KMLtoGPX;
import com.renvaren.dmd2launcher.Utils.ZipManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.oscim.core.GeoPoint;

public class FileImportHandler {

    private final ModulesController modulesController;
    /**
     * Cached once in the constructor and used for display-name queries and every content copy, so
     * getContext() must be non-null when this object is built.
     */
    private final ContentResolver resolver;


    /**
     * Holds the bad-format dialog that is showing, so a second failure closes the first dialog
     * instead of stacking a new one on top.
     */
    private DMDDialog badFormatDialog = null;
    private DMDDialog replaceDialog = null;
    private DMDDialog renameDialog = null;

    /**
     * Progress dialog for the current download. Posted main-thread tasks read it from the download
     * loop, and the loop checks it for null because an abort or a new download may already have
     * cleared it.
     */
    private DMDDialog downloadFileDialog = null;


    public FileImportHandler(ModulesController modulesController) {
        this.modulesController = modulesController;
        resolver = this.modulesController.getContext().getContentResolver();
    }



    /**
     * Intents without a scheme or data Uri are ignored. group_gpx only matters for the GPX/XML
     * branch, where it selects the group GPX type when the file is opened.
     */
    public void handleImportFile(Intent data, boolean group_gpx){
        if (data.getScheme() != null){

            Uri uri = data.getData();

            if (uri != null) {

                // The location branch is chosen when either prefix appears anywhere in the Uri
                // string. Every other Uri, including https and dmd2event links, is treated as a
                // file.
                if (!uri.toString().isEmpty() && (uri.toString().contains("dmdloc:") || uri.toString().contains("geo:"))){

                    try {

                        String latlon = uri.toString().replace("dmdloc://", "")
                                .replace("geo:0,0?q=", "")
                                .replace("geo:0,0", "")
                                .replace("geo://", "")
                                .replace("geo:", "")
                                .replace(";", ",")
                                .replace("dmdloc:","");

                        String[] parts = latlon.split(",");

                        // Only the first two fields are used, so any extra value such as an
                        // altitude is ignored. A string with fewer than two fields does nothing.
                        if (parts.length>=2){
                            String lat = parts[0];
                            String lon = parts[1];

                            // A parenthesised label is cut off, so "7.2(Camp)" becomes "7.2".
                            // Pattern.quote is needed because split takes a regex and "(" is a
                            // metacharacter there.
                            if (lat.contains("(")){
                                lat = lat.split(Pattern.quote("("))[0];
                            }
                            if (lon.contains("(")){
                                lon = lon.split(Pattern.quote("("))[0];
                            }

                            // A non-numeric value throws NumberFormatException, which the empty
                            // catch below swallows, so a malformed location link is dropped
                            // without any message.
                            final double latI = Double.parseDouble(lat);
                            final double lonI = Double.parseDouble(lon);

                            final GeoPoint geoPoint = new GeoPoint(latI,lonI);

                            // The view switch is posted to the main thread, while
                            // showLongPressScreen is called directly on the thread that handled
                            // the Intent.
                            if (modulesController!=null && modulesController.getMenu()!=null){
                                modulesController.getMainThreadHandler().post(() -> {
                                    modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.map);
                                });
                            }

                            if (modulesController!=null && modulesController.getMap()!=null){
                                modulesController.getMap().showLongPressScreen(geoPoint);
                            }

                        }


                    }catch (Exception ignored){

                    }

                } else {
                    // The provider's display name is tried first, then the Uri's last path
                    // segment. File.getName then removes any directory part, so only the bare file
                    // name is compared below.
                    String name = getContentName(resolver,uri);
                    if (name==null){
                        name = uri.getLastPathSegment();
                    }
                    if (name!=null){
                        name = new File(name).getName();
                    }

                    // Names of three characters or fewer are skipped without a dialog.
                    if (name!=null && name.length()>3){

                        // Matching uses contains, not endsWith, so the first branch that matches
                        // wins, in the order gpx/xml, kmz, kml, pdf, dmd2evt, zip. "track.gpx.zip"
                        // therefore takes this GPX branch. XML files are saved with a gpx
                        // extension.
                        if (name.toLowerCase().contains(".gpx") || name.toLowerCase().contains(".xml")){

                            File filePath = new File(modulesController.getStorageDir() + "/User/GPX/Imported/");
                            // Only the last extension is removed: "Day 1.route.gpx" becomes "Day
                            // 1.route".
                            name = name.substring(0, name.lastIndexOf('.'));
                            String extension = "gpx";
                            handleKnownFile(uri,name,extension,filePath,false, group_gpx);
                        } else if (name.toLowerCase().contains(".kmz")){
                            name = name.substring(0, name.lastIndexOf('.'));
                            String extension = "kmz";
                            handleKml(uri,name,extension);
                        } else if (name.toLowerCase().contains(".kml")){
                            name = name.substring(0, name.lastIndexOf('.'));
                            String extension = "kml";

                            handleKml(uri,name,extension);
                        } else if (name.toLowerCase().contains(".pdf")){
                            File filePath = new File(modulesController.getStorageDir() + "/User/Roadbooks/Imported/");

                            name = name.substring(0, name.lastIndexOf('.'));
                            String extension = "pdf";
                            handleKnownFile(uri,name,extension,filePath,false, false);
                        } else if (name.toLowerCase().contains(".dmd2evt")){
                            File filePath = new File(modulesController.getStorageDir() + "/User/Events/Imported/");
                            name = name.substring(0, name.lastIndexOf('.'));
                            String extension = "dmd2evt";

                            handleKnownFile(uri,name,extension,filePath,true, false);
                        }  else if (name.toLowerCase().contains(".zip")){
                            // Every zip is stored as Backups/restore.zip, whatever its original
                            // name, and any older copy is deleted first. handleFileOpen later
                            // starts the restore_backup action on it.
                            File loadFile = new File(modulesController.getStorageDir() + "/Backups/restore.zip");


                            if (loadFile.exists()){
                                loadFile.delete();
                            }

                            String name2 = "restore";
                            String extension = "zip";

                            handleKnownFile(uri,name2,extension,new File(modulesController.getStorageDir() + "/Backups/"),true, false);
                        } else if (name.toLowerCase().contains(".geo") || name.toLowerCase().contains(".dmdloc")){
                        }else {
                            // Any other extension reaches here and shows the warning dialog.
                            showBadFileFormatDialog();
                        }
                    }
                }
            }
        }
    }


    /**
     * Posts to the main thread because the dialog manager builds UI. If no context is available at
     * that moment, nothing is shown.
     */
    private void showBadFileFormatDialog(){

        modulesController.getMainThreadHandler().post(() -> {
            Context context = modulesController.getContext();
            if (context == null) {
                return;
            }

            if (badFormatDialog != null) {
                badFormatDialog.close();
                badFormatDialog = null;
            }

            // The OK callback closes the dialog and clears the field, so the next call starts with
            // no dialog open.
            dialogOutput badFormatOutput = s -> {
                if (badFormatDialog != null) {
                    badFormatDialog.close();
                    badFormatDialog = null;
                }
            };


            badFormatDialog = modulesController.getDialogManager().oneButtonDialog( badFormatOutput,
                    context.getString(R.string.error_file_bad_format_title),
                    context.getString(R.string.error_file_bad_format_message),
                    context.getString(R.string.ok),
                    AppCompatResources.getDrawable(context,R.drawable.global_icon_warning),
                    true);
        });
    }


    /**
     * Runs through runMultiThread. It copies the source into the Convert folder, then converts it
     * in place. KMZ is unpacked first and may yield several GPX files.
     */
    private void handleKml(Uri uri,String name,String extension){

        modulesController.runMultiThread(() -> {

            try {

                File checkDir = new File(modulesController.getStorageDir() + "/User/GPX/Convert/");

                // The Convert folder is emptied before each import, so the KMZ loop below only
                // sees files from this archive.
                if (!checkDir.exists()){
                    checkDir.mkdirs();
                } else {
                    if (checkDir.isDirectory() && checkDir.listFiles() != null) {
                        try{
                            File[] oldFiles = checkDir.listFiles();
                            for (File o:oldFiles){
                                o.delete();
                            }
                        }catch (Exception e){
                            Log.v("KMLKMZ","exception " + e.getMessage());
                        }
                    }
                }

                File checkFile = new File(modulesController.getStorageDir() + "/User/GPX/Convert/" + name + "." + extension);

                if (checkFile.exists()){
                    checkFile.delete();
                }

                // Copies in 1 KB chunks. A null stream from the resolver leaves an empty file. Any
                // failure is swallowed by the catch below, and conversion is then attempted on
                // whatever file exists.
                try (InputStream in = resolver.openInputStream(uri);
                     OutputStream out = new FileOutputStream(modulesController.getStorageDir() + "/User/GPX/Convert/" + name + "." + extension)) {

                    byte[] buf = new byte[1024];
                    int len;
                    if (in!=null){
                        while((len=in.read(buf))!=-1){
                            out.write(buf, 0, len);
                        }
                    }

                    out.flush();
                }

            } catch (Exception ignored) {
            }

            if (extension.equals("kml")){
                File check = new File(modulesController.getStorageDir() + "/User/GPX/Convert/" + name + "." + extension);
                if (check.exists()){
                    Log.v("KMLKMZ","File For convertion exists: " + check.getAbsolutePath());
                    try {

                        // The converter is given ".gpx", and the next line expects its output as
                        // name.gpx in the same folder.
                        KMLtoGPX.convert(check.getAbsolutePath(),".gpx");

                        File checkConverted = new File(modulesController.getStorageDir() + "/User/GPX/Convert/" + name + ".gpx" );

                        if (checkConverted.exists()){
                            Log.v("KMLKMZ","Converted GPX exists");
                            check.delete();
                            Uri gpxUri = Uri.fromFile(checkConverted);
                            handleKnownFile(gpxUri,name,"gpx",new File(modulesController.getStorageDir() + "/User/GPX/Imported/"),false, false);
                        }
                    } catch (IOException ignored) {

                    }
                }

            } else if (extension.equals("kmz")){
                File check = new File(modulesController.getStorageDir() + "/User/GPX/Convert/" + name + "." + extension);
                File destPath = new File(modulesController.getStorageDir() + "/User/GPX/Convert/");

                try {
                    // The archive is unpacked into the folder that also holds the archive itself,
                    // which is deleted right after so the listing does not contain it.
                    ZipManager.unzip(check,destPath);
                    check.delete();

                    File[] files = destPath.listFiles();
                    int kmlCount = 0;

                    // Only top-level entries are scanned. Each converted KML gets a distinct name:
                    // for an archive "trip" holding two KML files, the first becomes trip.gpx and
                    // the second trip_1.gpx, in whatever order listFiles returns them.
                    for (File file:files){
                        if (file.getAbsolutePath().contains(".kml")) {
                            try {
                                KMLtoGPX.convert(file.getAbsolutePath(),".gpx");

                                // replace changes every ".kml" in the path, which matches the
                                // converter output only when ".kml" appears just as the extension.
                                File checkConverted = new File(file.getAbsolutePath().replace(".kml",".gpx") );

                                if (checkConverted.exists()){

                                    File unzippedKml = new File(file.getAbsolutePath());
                                    unzippedKml.delete();

                                    String gpxName = kmlCount == 0 ? name : name + "_" + kmlCount;
                                    kmlCount++;
                                    Uri gpxUri = Uri.fromFile(checkConverted);
                                    handleKnownFile(gpxUri,gpxName,"gpx",new File(modulesController.getStorageDir() + "/User/GPX/Imported/"),false, false);
                                }
                            } catch (IOException ignored) {

                            }
                        }
                    }

                } catch (IOException e) {
                    Log.v("DMD2","exception: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Public entry point, also used by handleKml for converted files. It creates the target folder
     * and sanitises the name when SD-card storage is enabled. It deletes an existing file of the
     * same name, then hands off to StreamFileIntent.
     */
    public void handleKnownFile(Uri uri, String name, String extension, File filePath, boolean replace, boolean group_gpx){

        modulesController.getMainThreadHandler().post(() -> {
            if (replaceDialog!=null){
                replaceDialog.close();
                replaceDialog = null;
            }

            if (renameDialog!=null){
                renameDialog.close();
                renameDialog = null;
            }
        });

        if (!filePath.exists()){
            // If the folder cannot be created, a toast is shown and the import stops before any
            // data is read.
            if (!filePath.mkdirs()){
                modulesController.getMainThreadHandler().post(()-> Toast.makeText(modulesController.getContext(),modulesController.getContext().getString(R.string.error_creating_directory),Toast.LENGTH_SHORT).show());
                return;
            }
        }

        if (modulesController.getPreferencesHelper().getUseSdCard()){
            // Every character outside ASCII letters, digits, dot and hyphen becomes an underscore.
            // For example, "Día 1 route" becomes "D_a_1_route".
            name = name.replaceAll("[^a-zA-Z0-9.-]", "_");
        }

        File check = new File(filePath + "/" + name + "." + extension);

        // Existing files are deleted, so an import with the same name overwrites the older file
        // without asking.
        if (check.exists()){
            check.delete();
        }



        StreamFileIntent(uri, check, group_gpx);
    }



    /**
     * Chooses by the Uri string: dmd2event links are rewritten to https and checked against a host
     * list, https links are downloaded, and anything else is copied through the content resolver.
     */
    private void StreamFileIntent(Uri uri, File outFile, boolean group_gpx){
        replaceDialog = null;
        renameDialog = null;



        // Created here and captured by the worker task, so handleFileOpen can post UI work to the
        // main looper after the copy finishes.
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        if (uri.toString().contains("dmd2event://")){
            String httpslink = uri.toString().replace("dmd2event://","https://");
            // Only allow dmd2event downloads from known domains.
            try {
                String host = new URL(httpslink).getHost();
                // A host passes if it equals a listed domain or ends with "." plus that domain.
                // The leading dot means a host that merely ends with the same letters, without a
                // label boundary, is rejected.
                boolean allowed = host!=null && (host.endsWith(".alpha-site.example") || host.endsWith(".beta-site.example") || host.endsWith(".gamma-site.example") || host.endsWith(".delta-site.example") || host.equals("alpha-site.example") || host.equals("beta-site.example") || host.equals("gamma-site.example") || host.equals("delta-site.example"));
                if (!allowed) {
                    Log.w("FileImport", "Blocked dmd2event download from untrusted host: " + host);
                    return;
                }
            } catch (MalformedURLException e) {
                Log.w("FileImport", "Malformed dmd2event URL: " + httpslink);
                return;
            }
            downloadFile(httpslink,outFile.getAbsolutePath(), group_gpx);
        } else if (uri.toString().contains("https://")){
            String httpslink = uri.toString();
            downloadFile(httpslink,outFile.getAbsolutePath(), group_gpx);
        } else {
            // The copy runs through runMultiThread. On any exception the partial output is deleted
            // and nothing is opened.
            modulesController.runMultiThread(()-> {

                try (InputStream in = resolver.openInputStream(uri);
                     OutputStream out = new FileOutputStream(outFile.getAbsolutePath())) {


                    byte[] buf = new byte[1024];
                    int len;
                    if (in!=null){
                        while((len=in.read(buf))!=-1){
                            out.write(buf, 0, len);
                        }
                    }

                    out.flush();

                } catch (Exception e) {
                    Log.v("DMD2","exception: " + e.getMessage());
                    outFile.delete();
                    return;
                }
                handleFileOpen(mainThreadHandler,outFile, group_gpx);
            });
        }
    }

    /**
     * Checks that the file exists both before posting and inside the posted task, because an abort
     * can delete the file between the two. The file type is chosen by a contains test on the file
     * name.
     */
    private void handleFileOpen(Handler mainThreadHandler, File outFile, boolean group_gpx){

        if (outFile.exists()) {

            mainThreadHandler.post(() -> {

                if (outFile.exists()) {
                    // For a PDF, the view switches to the roadbook only while the controller is
                    // resumed, but the file is opened whenever the roadbook view exists.
                    if (outFile.getName().contains(".pdf")) {
                        if (modulesController != null && modulesController.isResumed() && modulesController.getMenu() != null) {
                            modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.roadbook);
                        }
                        if (modulesController != null && modulesController.getPreferencesHelper() != null && modulesController.getRoadbookView() != null) {
                            modulesController.getRoadbookView().openFile(outFile.getAbsolutePath(), false, "");
                        }

                    } else if (outFile.getName().contains(".gpx")) {
                        Log.i("FileImportHandler", "GPX file detected: " + outFile.getAbsolutePath() + " (exists=" + outFile.exists() + ", size=" + outFile.length() + ")");

                        // Check if this is an OpenRally GPX file
                        boolean isOpenRally = OpenRallyDetector.isOpenRallyGpx(outFile);
                        Log.i("FileImportHandler", "OpenRally detection result: " + isOpenRally);

                        if (isOpenRally) {
                            Log.i("FileImportHandler", "OpenRally GPX detected, showing load options dialog");

                            // A one-element array lets the callback close a dialog that is only
                            // assigned after the callback has been created.
                            final DMDDialog[] dialogRef = new DMDDialog[1];
                            dialogOutput callback = result -> {
                                if (dialogRef[0] != null) {
                                    dialogRef[0].close();
                                    dialogRef[0] = null;
                                }

                                // Check if user chose roadbook only or roadbook + map
                                boolean loadOnMap = result.equals("Roadbook + Map");
                                Log.i("FileImportHandler", "User chose: " + result + " \u2192 loadOnMap=" + loadOnMap);

                                // Store preference using RoadbookPreferences
                                if (modulesController != null && modulesController.getPreferencesHelper() != null && modulesController.getRoadbookView() != null) {
                                    modulesController.getRoadbookView().getRoadbookPreferences().setOpenRallyLoadOnMap(loadOnMap);
                                }

                                if (modulesController != null && modulesController.isResumed() && modulesController.getMenu() != null) {
                                    modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.roadbook);
                                }

                                if (modulesController != null && modulesController.getPreferencesHelper() != null && modulesController.getRoadbookView() != null) {
                                    modulesController.getRoadbookView().openFile(outFile.getAbsolutePath(), true, "");
                                } else {
                                    Log.e("FileImportHandler", "getRoadbookView() returned null!");
                                }
                            };

                            dialogRef[0] = modulesController.getDialogManager().twoButtonDialog(
                                    callback,
                                    "OpenRally Roadbook",
                                    "Load this roadbook in the roadbook view only, or also show the route on the map?",
                                    "Roadbook Only",
                                    "Roadbook + Map",
                                    AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook),
                                    true
                            );
                        } else {
                            Log.i("FileImportHandler", "Routing regular GPX to Map view");
                            if (modulesController != null && modulesController.isResumed() && modulesController.getMenu() != null) {
                                modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.map);
                            }
                            if (modulesController != null && modulesController.getMap() != null) {
                                // group_gpx is passed through from handleImportFile or
                                // downloadFile. It only selects the GpxFile type used for this
                                // load.
                                if (group_gpx) {
                                    modulesController.getMap().loadGpxFile(outFile, GpxFile.gpxType.group_gpx, true);
                                } else {
                                    modulesController.getMap().loadGpxFile(outFile, GpxFile.gpxType.userFile, true);
                                }
                            }
                        }
                    } else if (outFile.getName().contains(".zip")) {
                        // The restore only runs while the controller is resumed. Otherwise the
                        // file stays in Backups/restore.zip and no action is taken.
                        if (modulesController != null && modulesController.isResumed() && modulesController.getViewModel() != null) {
                            modulesController.getViewModel().doAction("restore_backup");
                        }
                    }

                }
            });
        }

    }

    /**
     * Posts to the main thread to replace any current download dialog and show a progress dialog.
     * The transfer itself is then started through runMultiThread.
     */
    private void downloadFile(String httpslink, String filename, boolean group_gpx){

        modulesController.getMainThreadHandler().post(()-> {

            if (downloadFileDialog != null) {
                downloadFileDialog.close();
                downloadFileDialog = null;
            }

            // Shared between the main-thread abort callback and the download loop. The loop checks
            // it before each read, so an abort takes effect at the next 1 KB chunk.
            final AtomicBoolean aborted = new AtomicBoolean(false);

            // Abort deletes the partial file and closes the dialog.
            dialogOutput downloadOutputCallback = s -> {
                aborted.set(true);

                File check = new File(filename);

                if (check.exists()){
                    check.delete();
                }

                if (downloadFileDialog!=null){
                    downloadFileDialog.close();
                    downloadFileDialog = null;
                }
            };


            downloadFileDialog = modulesController.getDialogManager().progressOneButtonDialog(downloadOutputCallback,
                    modulesController.getContext().getString(R.string.file_importer_downloading_title),
                    modulesController.getContext().getString(R.string.file_importer_downloading_message),
                    modulesController.getContext().getString(R.string.abort),
                    AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.map_recorder_dialog_icon),
                    true);



            modulesController.runMultiThread(()->{
                // The stream below opens in append mode, so an existing file must be deleted
                // first. Otherwise the new bytes would be added after the old content.
                File checkFinish = new File(filename);

                if (checkFinish.exists()){
                    checkFinish.delete();
                }
                HttpsURLConnection httpsUrlConnection = null;

                try {
                    httpsUrlConnection = (HttpsURLConnection) new URL(httpslink).openConnection();
                } catch (IOException e) {
                    Log.v("DMD2","HttpsURLConnection exception: " + e.getMessage());
                }

                if (httpsUrlConnection != null){

                    long fileLenght;

                    // "bytes=0-" asks for the whole resource from the first byte.
                    httpsUrlConnection.setRequestProperty("Range", "bytes=" + 0 + "-");
                    httpsUrlConnection.setDoInput(true);
                    httpsUrlConnection.setDoOutput(false);
                    httpsUrlConnection.setReadTimeout(10_000);
                    httpsUrlConnection.setConnectTimeout(10_000);
                    httpsUrlConnection.setUseCaches(false);

                    try {
                        // getContentLength returns -1 when the length is unknown. In that case the
                        // progress below stays at 0.
                        fileLenght = httpsUrlConnection.getContentLength();
                        try(
                                InputStream iostream = httpsUrlConnection.getInputStream();
                                FileOutputStream fos = new FileOutputStream(filename,true)) {
                            // read this file
                            byte[] buffer = new byte[1024];
                            int length;

                            long totalsize = 0;

                            long dialogProgGuiUpdated = 0;

                            while (!aborted.get() && ((length=iostream.read(buffer))!=-1)) {
                                fos.write(buffer, 0, length);
                                totalsize += length;

                                int count;
                                if (fileLenght > 0){
                                    // Long arithmetic keeps the product from overflowing before
                                    // the division. For example, 250,000 of 1,000,000 bytes gives
                                    // 25.
                                    count = (int) (totalsize * 100 / fileLenght);
                                } else {
                                    count = 0;
                                }

                                // Progress is posted at most once per second. Because the
                                // timestamp starts at 0, the first chunk posts straight away.
                                if (System.currentTimeMillis() - dialogProgGuiUpdated > 1000){
                                    dialogProgGuiUpdated = System.currentTimeMillis();
                                    final int progress = count;
                                    modulesController.getMainThreadHandler().post(()-> {
                                        if (downloadFileDialog != null){
                                            downloadFileDialog.setProgress(progress);
                                        }
                                    });
                                }
                            }
                        }
                        // Reached both on normal end of stream and after an abort. After an abort
                        // the callback has deleted the file, so the existence check in
                        // handleFileOpen normally stops it from being opened.
                        modulesController.getMainThreadHandler().post(()-> {
                            if (downloadFileDialog != null){
                                downloadFileDialog.close();
                                downloadFileDialog = null;
                            }
                        });
                        handleFileOpen(modulesController.getMainThreadHandler(),new File(filename),group_gpx);
                    } catch (Exception e) {
                        // On any read or connection error the dialog is closed and a
                        // connection-error toast is shown if a context is still available.
                        httpsUrlConnection.disconnect();
                        Log.v("DMD2","Download Exception: " + e.getMessage());
                        modulesController.getMainThreadHandler().post(()-> {
                            if (downloadFileDialog != null){
                                downloadFileDialog.close();
                                downloadFileDialog = null;
                            }
                            if (modulesController.getContext() != null) Toast.makeText(modulesController.getContext(),modulesController.getContext().getString(R.string.connection_error),Toast.LENGTH_SHORT).show();
                        });
                    }
                    httpsUrlConnection.disconnect();
                }
            });
        });

    }



    /**
     * Reads OpenableColumns.DISPLAY_NAME from the first row. It returns null when there is no
     * cursor, no row or no such column, or when the query throws.
     */
    private String getContentName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null) {
                boolean hasRow = cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (hasRow && nameIndex >= 0) {
                    String contentName = cursor.getString(nameIndex);
                    cursor.close();
                    return contentName;
                }
                cursor.close();
            }
        }catch (Exception ignored){

        }
        return null;
    }
}
