/*
 * Runs a Bluetooth RFCOMM listener that accepts one phone at a time and reads a byte stream from
 * it. The stream holds zero-terminated text messages and, after a file header, raw file bytes.
 * Messages carrying a marker go to map or location handling, file headers switch the read loop
 * into file mode and then hand the saved file to the import handler, and any other text becomes a
 * notification. Read and accept run on one daemon executor thread. A failed connection restarts
 * the whole server with growing delays. A separate thread links a bonded iPhone through
 * iPhoneConnector, and stopServer tears down both paths.
 */
package com.renvaren.dmd2launcher.RemoteNotifications;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.renvaren.dmd2launcher.Menu.MenuEntry;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.RootView.NotificationManagerForMainActivity;
import com.renvaren.dmd2launcher.Utility.GoogleMapsTextHandle;
import com.renvaren.dmd2launcher.Utils.BluetoothUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.oscim.core.GeoPoint;

/**
 * The Bluetooth fields, file-transfer fields and flags are shared between the calling thread and
 * the worker thread. The public start and stop methods are synchronized on this instance.
 */
public class RemoteNotificationsManager
{
    /**
     * A client must request this UUID to reach the listener, which registers it under NAME as its
     * service record.
     */
    private static final UUID MY_UUID_SERVER = UUID.fromString("00001101-0000-1000-8000-00805F9B34FC");
    private static String NAME = "com.renvaren.dmd2launcher.RemoteNotifications";
    private BluetoothServerSocket serverSocket;

    private BluetoothSocket socket;
    private BluetoothAdapter adapter;

    /**
     * Volatile so that stopServer, on another thread, can end the worker's read loops.
     */
    private volatile boolean CONTINUE_READ_WRITE = true;

    /**
     * Counts the file bytes still to read from the socket, after the bytes that arrived with the
     * header have been subtracted.
     */
    private long fileSize = 0;
    private FileOutputStream fos;
    private InputStream is;
    /**
     * When true, the next loop pass reads raw file bytes into fos instead of parsing a text
     * message.
     */
    private boolean receivingFile = false;

    private File fileFetched = null;

    private NotificationManagerForMainActivity notificationManagerForMainActivity;

    private iPhoneConnector iPhoneConnector;

    /**
     * Set by stopServer and cleared again by startServer, so that handleServerError never restarts
     * a server that was deliberately stopped.
     */
    private volatile boolean stopped = false;
    /**
     * Counts failures since the last accepted connection. stopServer does not reset it, so it
     * keeps growing across restarts until an accept succeeds.
     */
    private int serverErrorCount = 0;
    private static final int MAX_RESTART_ATTEMPTS = 5;
    private static final long RESTART_BACKOFF_MS = 2000;

    // Reusable worker thread for BT accept/read
    private ExecutorService btExecutor;
    private Future<?> btTask;

    // Thread used to connect to the iOS device
    private Thread btIOsConnect;

    public RemoteNotificationsManager()
    {
    }

    /**
     * Restarts the listener from scratch, submits the accept-and-read task to the worker, then
     * starts the iPhone link. It is also called from the worker thread by handleServerError.
     */
    public synchronized void startServer(final ModulesController modulesController, NotificationManagerForMainActivity notificationManagerForMainActivity)
    {
        this.notificationManagerForMainActivity = notificationManagerForMainActivity;

        // Clears any previous socket, task and executor so only one listener runs. stopServer sets
        // stopped, so the flag must be cleared after it.
        stopServer();
        stopped = false;

        // Without BLUETOOTH_CONNECT it returns before checkIOSServer, so the iPhone link is not
        // started either.
        if (ActivityCompat.checkSelfPermission(modulesController.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        // Cancel any previous accept/read task
        if (serverSocket != null)
        {
            try { serverSocket.close(); } catch (Exception ignore) {}
            serverSocket = null;
        }
        if (btTask != null)
        {
            btTask.cancel(true);
            btTask = null;
        }
        // (Re)create executor lazily
        if (btExecutor == null || btExecutor.isShutdown() || btExecutor.isTerminated())
        {
            try
            {
                // stopServer nulls the executor, so one is normally built here. The thread is a
                // daemon so a blocked accept does not keep the process alive.
                btExecutor = Executors.newSingleThreadExecutor(r ->
                {
                    Thread t = new Thread(r, "RemoteNotif-BT");
                    t.setPriority(Thread.NORM_PRIORITY);
                    t.setDaemon(true);
                    return t;
                });
            }
            catch (Exception e)
            {
                return;
            }
        }

        // The task holds only weak references, so it does not keep the controller or notification
        // manager alive. If either has been collected, the task ends at once.
        final WeakReference<ModulesController> modulesControllerRef = new WeakReference<>(modulesController);
        final WeakReference<NotificationManagerForMainActivity> notificationRef = new WeakReference<>(notificationManagerForMainActivity);

        Runnable connectRunnable = () ->
        {
            ModulesController controller = modulesControllerRef.get();
            NotificationManagerForMainActivity nm = notificationRef.get();
            if (controller == null || nm == null) return;
            try
            {
                adapter = BluetoothUtil.getBluetoothAdapter(controller.getContext());
                if (adapter == null || !adapter.isEnabled())
                {
                    return;
                }

                try
                {
                    // accept blocks until a client connects or until stopServer closes
                    // serverSocket, which makes it throw.
                    serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID_SERVER);
                    socket = serverSocket.accept();
                    // Only one client is served per run. A new listener is opened only when
                    // startServer runs again.
                    try { serverSocket.close(); } catch (Exception ignore) {}
                    serverSocket = null;

                    // Reset error count on successful connection
                    serverErrorCount = 0;

                    try
                    {
                        CONTINUE_READ_WRITE = true;
                        is = socket.getInputStream();
                        byte[] buffer = new byte[1024];

                        while (CONTINUE_READ_WRITE && !Thread.currentThread().isInterrupted())
                        {
                            if (receivingFile)
                            {
                                long bytesReceived = 0;
                                while (CONTINUE_READ_WRITE && !Thread.currentThread().isInterrupted() && bytesReceived < fileSize)
                                {
                                    // The read size is capped at the remaining file length so
                                    // bytes of the next message are not consumed as file data. For
                                    // example, 2900 bytes remaining are read as two 1024-byte
                                    // reads and then one 852-byte read.
                                    int len = is.read(buffer, 0, (int) Math.min(buffer.length, fileSize - bytesReceived));
                                    if (len <= 0) break;
                                    bytesReceived += len;
                                    if (fos != null) fos.write(buffer, 0, len);
                                }
                                if (fos != null)
                                {
                                    try { fos.flush(); } catch (Exception ignore) {}
                                    try { fos.close(); } catch (Exception ignore) {}
                                    fos = null;
                                }
                                receivingFile = false;
                                // The stream is closed before this import. A read returning 0 or
                                // less ends the file early, and whatever was written is still
                                // handed over.
                                if (fileFetched != null && fileFetched.exists())
                                {
                                    // Build an implicit ACTION_VIEW for the received file and hand it to FileImportHandler
                                    final android.content.Intent viewIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
                                    viewIntent.setData(android.net.Uri.fromFile(fileFetched));
                                    controller.runMultiThread(() -> controller.getFileImportHandler().handleImportFile(viewIntent, false));
                                }
                                continue;
                            }

                            // A message is read up to its first 0 byte. A read with no 0 byte
                            // drops its last byte, so a 6-byte read "hello" followed by a 0 gives
                            // "hello", and a 3-byte read "abc" gives "ab".
                            String textNotification = "";
                            int bytesRead = is.read(buffer);
                            if (bytesRead == -1) throw new IOException("Connection closed");
                            int textEnd = textEnd(buffer, bytesRead);
                            // A full 1024-byte read with no 0 byte is taken to continue in the
                            // next read, so all 1024 bytes are appended and reading goes on.
                            while (bytesRead == 1024 && buffer[textEnd] != 0)
                            {
                                textNotification += new String(buffer, 0, bytesRead);
                                bytesRead = is.read(buffer);
                                textEnd = textEnd(buffer, bytesRead);
                            }
                            textNotification += new String(buffer, 0, textEnd);

                            // Markers are matched anywhere in the text in this order, and replace
                            // strips every occurrence of the marker.
                            if (textNotification.contains("DMD2-GLOCK!"))
                            {
                                String vars = textNotification.replace("DMD2-GLOCK!", "");
                                new GoogleMapsTextHandle().checkText(controller, vars);
                            }
                            else if (textNotification.contains("DMD2-GEO!"))
                            {
                                String text = textNotification.replace("DMD2-GEO!", "");
                                String[] geo = text.split(",");
                                // The payload must be "lat,lon". A missing part or a bad number
                                // throws a non-IO exception, which the outer catch passes to
                                // handleServerError, closing the connection.
                                GeoPoint geoPoint = new GeoPoint(Double.parseDouble(geo[0]), Double.parseDouble(geo[1]));
                                // Go to map screen (switch UI) and show long press shortcut on main thread
                                controller.getMainThreadHandler().post(() ->
                                {
                                    // Switching the view and showing the long-press screen touch
                                    // the UI, so they are posted to the main thread.
                                    controller.getMenu().menuGoToView(MenuEntry.menuViewType.map);
                                    controller.getMap().showLongPressScreen(geoPoint);
                                });
                            }
                            else if (textNotification.contains("DMD-FILE-START!"))
                            {
                                String text = textNotification.replace("DMD-FILE-START!", "");
                                String[] parts = text.split(",");
                                if (parts.length < 2) {
                                    throw new IOException("Invalid file header");
                                }
                                String fullPath = parts[0];
                                // Only the last path segment is kept, so the file is always
                                // created directly in the storage directory.
                                String fileName = new File(fullPath).getName();
                                if (fileName.isEmpty()) {
                                    throw new IOException("Invalid file name");
                                }

                                try
                                {
                                    fileSize = Long.parseLong(parts[1]);
                                } catch (NumberFormatException e)
                                {
                                    throw new IOException("Invalid file size");
                                }

                                fileFetched = new File(controller.getStorageDir() + "/" + fileName);
                                // An existing file with the same name is deleted and replaced.
                                if (fileFetched.exists()) fileFetched.delete();
                                fos = new FileOutputStream(fileFetched);
                                // File bytes that came in the header's read are written first; the receive loop reads the rest
                                int leading = (int) Math.min(Math.max(fileSize, 0), bytesRead - textEnd - 1);
                                // Bytes after the header's 0 in the same read already belong to
                                // the file. Example: textEnd 25, bytesRead 126 and size 3000 give
                                // leading = min(3000, 100) = 100, leaving fileSize 2900.
                                fos.write(buffer, textEnd + 1, leading);
                                fileSize -= leading;
                                receivingFile = true;
                            }
                            else
                            {
                                // Any text without a known marker, including an empty message,
                                // becomes a remote notification.
                                if (nm != null) nm.newNotificationRemote(textNotification);
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // Handle error and close connections
                        handleServerError(controller, e);
                    }
                }
                catch (Exception e)
                {
                    // Handle error
                    handleServerError(controller, e);
                }
            }
            catch (Exception ignore) {}
        };

        try
        {
            // The Future is kept so stopServer or the next startServer can cancel the task with an
            // interrupt.
            btTask = btExecutor.submit(connectRunnable);
        }
        catch (java.util.concurrent.RejectedExecutionException rex)
        {
            // If executor was shut down between checks, recreate and retry once
            try
            {
                // Builds a thread with the same settings as the lazy creation above. Any failure
                // here is ignored, leaving no listener running.
                btExecutor = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "RemoteNotif-BT"); t.setPriority(Thread.NORM_PRIORITY); t.setDaemon(true); return t; });
                btTask = btExecutor.submit(connectRunnable);
            }
            catch (Exception ignore) {}
        }
        // Runs whether or not the task was submitted, but only after the permission check passed.
        checkIOSServer(modulesController);
    }

    /** Where a read's text ends: at its first 0 byte, or before its last byte when it holds none. */
    private static int textEnd(byte[] buffer, int bytesRead)
    {
        // Scans only the bytesRead valid bytes. If none is 0, it returns bytesRead - 1, so callers
        // cut off the final byte.
        for (int i = 0; i < bytesRead; i++) if (buffer[i] == 0) return i;
        return bytesRead - 1;
    }

    /**
     * Handles server errors by cleaning up resources and implementing
     * a restart mechanism for when the connection is lost
     */
    private void handleServerError(ModulesController modulesController, Exception e)
    {
        // After stopServer this does nothing, so a stop is never followed by a restart.
        if (stopped)
        {
            // If we've explicitly stopped, don't restart
            return;
        }

        // Close connections
        if (socket != null)
        {
            try { socket.close(); } catch (Exception ignore) {}
            socket = null;
        }

        if (serverSocket != null)
        {
            try { serverSocket.close(); } catch (Exception ignore) {}
            serverSocket = null;
        }

        // The reset happens only after a successful accept, so repeated failures use up at most
        // MAX_RESTART_ATTEMPTS restarts.
        serverErrorCount++;

        // Attempt restart if we haven't exceeded the maximum attempts
        if (serverErrorCount <= MAX_RESTART_ATTEMPTS && notificationManagerForMainActivity != null)
        {
            // Restart after a backoff period
            try
            {
                // The delay grows linearly: 2 s, 4 s, 6 s, 8 s, then 10 s, about 30 s in total.
                // The sleep is not under the lock, and an interrupt from stopServer ends it
                // without restarting.
                Thread.sleep(RESTART_BACKOFF_MS * serverErrorCount);
                // This runs on the worker thread, so stopServer inside the restart cancels this
                // task and shuts down its executor, and a new executor takes the new task.
                startServer(modulesController, notificationManagerForMainActivity);
            }
            catch (InterruptedException ex)
            {
                // The interrupt flag is restored so the worker sees it and ends.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Stops the server and cleans up resources
     */
    public synchronized void stopServer()
    {
        // The flags are set before closing anything, so errors caused by the closes below find
        // stopped set and do not trigger a restart.
        stopped = true;
        CONTINUE_READ_WRITE = false;

        stopIOSnotifications();

        // close any in-flight file
        if (fos != null)
        {
            try { fos.flush(); } catch (Exception ignore) {}
            try { fos.close(); } catch (Exception ignore) {}
            fos = null;
        }
        receivingFile = false;
        fileSize = 0;
        fileFetched = null;

        // close streams/sockets
        if (is != null)
        {
            // Closing the stream and socket unblocks a read in progress, and closing serverSocket
            // unblocks accept. A partly received file stays on disk.
            try { is.close(); } catch (Exception ignore) {}
            is = null;
        }
        if (socket != null)
        {
            try { socket.close(); } catch (Exception ignore) {}
            socket = null;
        }
        if (serverSocket != null)
        {
            try { serverSocket.close(); } catch (Exception ignore) {}
            serverSocket = null;
        }
        if (btTask != null)
        {
            // cancel(true) interrupts the worker, and shutdownNow stops the executor. startServer
            // creates a new one.
            btTask.cancel(true);
            btTask = null;
        }
        // Shut down the executor; it is recreated on next start
        if (btExecutor != null)
        {
            btExecutor.shutdownNow();
            btExecutor = null;
        }

        if (btIOsConnect != null)
        {
            // Waits at most 500 ms for the iPhone thread. The wait is not retried if it is cut
            // short.
            try { btIOsConnect.interrupt(); btIOsConnect.join(500); } catch (Exception ignore) {}
            btIOsConnect = null;
        }
        adapter = null;
    }

    /**
     * Drops the current iPhone link, if any. The callers in this class hold the manager lock while
     * calling it.
     */
    public void stopIOSnotifications()
    {
        if (iPhoneConnector != null)
        {
            iPhoneConnector.disconnect();
            iPhoneConnector = null;
        }
    }

    /**
     * Starts a thread that connects to the saved iPhone among the bonded devices. It needs a
     * notification manager, the iOS setting enabled and a non-empty saved address.
     */
    public void checkIOSServer(ModulesController modulesController)
    {
        android.util.Log.v("DMD2","iPhoneConnect - checkIOSServer");

        if (notificationManagerForMainActivity == null)
        {
            android.util.Log.v("DMD2","iPhoneConnect - notificationManagerForMainActivity is null");
        }

        if (modulesController == null)
        {
            android.util.Log.v("DMD2","iPhoneConnect - notificationManagerForMainActivity is null");
        }

        if (!modulesController.getPreferencesHelper().getEnableIOSNotification())
        {
            android.util.Log.v("DMD2","iPhoneConnect - setting not enabled");
        }

        // The earlier checks only log. This is the check that returns.
        if (notificationManagerForMainActivity == null || modulesController == null || !modulesController.getPreferencesHelper().getEnableIOSNotification())
        {
            return;
        }

        android.util.Log.v("DMD2","iPhoneConnect - 1");

        if(!modulesController.getPreferencesHelper().getIOSDeviceAddress().isEmpty())
        {
            android.util.Log.v("DMD2","iPhoneConnect - 2");

            if (btIOsConnect != null)
            {
                // Any earlier connect thread is interrupted and given up to 200 ms, so it does not
                // install a second connector.
                try { btIOsConnect.interrupt(); btIOsConnect.join(200); } catch (Exception ignore) {}
                btIOsConnect = null;
            }
            synchronized (this)
            {
                stopIOSnotifications();
            }

            btIOsConnect = new Thread(() ->
            {
                android.util.Log.v("DMD2","iPhoneConnect - 3");

                Thread.currentThread().setName("Remote Notification Manager checkIOSServer");
                BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter(modulesController.getContext());
                BluetoothDevice dev = null;
                // The iPhone path needs an enabled adapter and BLUETOOTH_CONNECT. If any is
                // missing, the thread ends without connecting.
                if (adapter != null && adapter.isEnabled() && ActivityCompat.checkSelfPermission(modulesController.getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                {
                    final java.util.Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                    if (bonded != null && !bonded.isEmpty())
                    {
                        for (BluetoothDevice d : bonded)
                        {
                            // The saved address must exactly match a bonded device's address. If
                            // nothing matches, dev stays null and no connection is made.
                            if (d.getAddress() != null && d.getAddress().equals(modulesController.getPreferencesHelper().getIOSDeviceAddress()))
                            {
                                dev = d;
                                break;
                            }
                        }
                    }

                    if (dev != null)
                    {
                        android.util.Log.v("DMD2","iPhoneConnect - Connecting to iPhone GATT");
                        synchronized (RemoteNotificationsManager.this)
                        {
                            // The interrupt check runs under the manager lock, so a thread already
                            // replaced by a newer checkIOSServer or by stopServer creates no
                            // connector.
                            if (Thread.currentThread().isInterrupted()) return;
                            iPhoneConnector = new iPhoneConnector();
                            iPhoneConnector.connectToIPhone(modulesController.getContext(), dev, notificationManagerForMainActivity);
                        }
                    }
                }
            });
            btIOsConnect.start();
        }
    }
}
