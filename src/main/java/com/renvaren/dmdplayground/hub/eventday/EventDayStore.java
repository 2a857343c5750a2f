/*
 * Keeps one account's Event Day state on local storage. The state is a JSON file, state.json,
 * holding the account, the event list, three key sets and the ended share tokens. Downloaded GPX,
 * roadbook and PDF files live in three subdirectories, each with small sidecar files that hold
 * versions. load reads the state once under lock, mutators change the in-memory collections under
 * lock and then call save, and save rewrites the whole file through writeAtomic (write a temp
 * file, then rename). Getters hand out copies, and save takes no lock itself, so the methods here
 * call it while already holding lock.
 */
package com.renvaren.dmdplayground.hub.eventday;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;


/** Event Day local store. */
public class EventDayStore {
  /**
   * 30 days in milliseconds, 2,592,000,000, which is above the int maximum of 2,147,483,647; the
   * 30L literal keeps the multiplication in long arithmetic.
   */
  private static final long ENDED_SHARE_RETENTION_MS = 30L * 24 * 60 * 60 * 1000;

  /**
   * Monitor for account, events, the key sets, endedShares and loaded.
   */
  public final Object lock = new Object();
  public final File baseDir;
  public final File gpxDir;
  public final File roadbookDir;
  public final File pdfDir;

  /**
   * An empty string means no account; setAccountEvents compares the incoming email with it.
   */
  public String account = "";
  public final List<EventDayEvent> events = new ArrayList<>();
  /**
   * setAccountEvents treats the part of each key before '@' as the event id.
   */
  public final Set<String> startShown = new HashSet<>();
  /**
   * For this set and skippedFiles, setAccountEvents takes the part of each key before '/' as the
   * event id.
   */
  public final Set<String> loadedFiles = new HashSet<>();
  public final Set<String> skippedFiles = new HashSet<>();
  /** Share token -> {file, time it was seen ending}. */
  public final Map<String, String[]> endedShares = new LinkedHashMap<>();

  /**
   * Set before the state file is read, so a missing or unreadable file is not tried again on later
   * calls.
   */
  public boolean loaded;

  public EventDayStore(Context context) {
    this(context.getFilesDir());
  }

  public EventDayStore(File filesDir) {
    // Layout: event_day/state.json, with downloads in event_day/gpx, event_day/rb and
    // event_day/pdf.
    baseDir = new File(filesDir, "event_day");
    gpxDir = new File(baseDir, "gpx");
    roadbookDir = new File(baseDir, "rb");
    pdfDir = new File(baseDir, "pdf");
  }

  /**
   * Always in pdfDir; holds as decimal text the version the user was last asked about.
   */
  public final File askedFile(EventDayEvent.EventDayFile f) {
    File parent = pdfDir;
    return new File(parent, sanitize(f.fileId) + ".asked");
  }

public void load() {
    synchronized (lock) {
      if (loaded) {
        return;
      }
      loaded = true;
      File f = new File(baseDir, "state.json");
      if (!f.isFile()) {
        return;
      }
      try (InputStream in = new FileInputStream(f)) {
        // At most 2,000,000 bytes are read, so a longer file is read only up to that size.
        int cap = (int) Math.min(f.length(), 2_000_000L);
        byte[] buf = new byte[cap];
        int read = 0;
        // A single read may return fewer bytes than asked, so this loops until the buffer is full
        // or the stream ends.
        while (read < buf.length) {
          int n = in.read(buf, read, buf.length - read);
          if (n < 0) {
            break;
          }
          read += n;
        }
        JSONObject o = new JSONObject(new String(buf, 0, read, StandardCharsets.UTF_8));
        account = o.optString("account", "");
        JSONArray arr = o.optJSONArray("events");
        if (arr != null) {
          for (int i = 0; i < arr.length(); i++) {
            JSONObject oe = arr.optJSONObject(i);
            if (oe != null) {
              events.add(EventDayEvent.fromJson(oe));
            }
          }
        }
        addStrings(o.optJSONArray("start_shown"), startShown);
        addStrings(o.optJSONArray("loaded_files"), loadedFiles);
        addStrings(o.optJSONArray("skipped_files"), skippedFiles);
        JSONObject shares = o.optJSONObject("ended_shares");
        if (shares != null) {
          for (Iterator<String> it = shares.keys(); it.hasNext(); ) {
            String tok = it.next();
            JSONObject e = shares.optJSONObject(tok);
            // Empty tokens are skipped, and the "at" time is kept as a decimal string in slot 1 to
            // fit the String[] value.
            if (e != null && !tok.isEmpty()) {
              endedShares.put(tok, new String[] {
                  e.optString("file", ""), Long.toString(e.optLong("at", 0))});
            }
          }
        }
      } catch (Exception ex) {
        Log.w("EventDayStore", "load failed, starting clean: " + ex.getMessage());
        // Any parse or read error empties the collections here instead of keeping a partly read
        // list.
        events.clear();
        startShown.clear();
        loadedFiles.clear();
        skippedFiles.clear();
        endedShares.clear();
      }
    }
  }

  /**
   * Returns without writing if the base directory cannot be created; errors are logged, not
   * thrown.
   */
  public final void save() {
    try {
      if (!baseDir.isDirectory() && !baseDir.mkdirs()) {
        return;
      }
      JSONObject o = new JSONObject();
      o.put("account", account);
      JSONArray arr = new JSONArray();
      for (EventDayEvent e : events) {
        arr.put(e.toJson());
      }
      o.put("events", arr);
      o.put("start_shown", new JSONArray(startShown));
      o.put("loaded_files", new JSONArray(loadedFiles));
      o.put("skipped_files", new JSONArray(skippedFiles));
      JSONObject shares = new JSONObject();
      for (
Map.Entry<String, String[]> te : endedShares.entrySet()) {
        // The stored time string is turned back into a number, and a string that does not parse is
        // written as 0.
        shares.put(te.getKey(),
            new JSONObject().put("file", te.getValue()[0])
                .put("at", parseLongOrZero(te.getValue()[1])));
      }
      o.put("ended_shares", shares);
      File f = new File(baseDir, "state.json");
      writeAtomic(f, o.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      Log.w("EventDayStore", "save failed: " + e.getMessage());
    }
  }



  /**
   * A different email first calls clearAll, which also deletes all downloaded files. The event
   * list is then replaced, and keys whose event part no longer matches an event are dropped. For
   * example, "ev1@x" gives substring(0, 3) = "ev1". A key without the separator has indexOf -1, so
   * Math.max gives 0 and the event part is "".
   */
  public void setAccountEvents(String email, List<EventDayEvent> newEvents) {
    synchronized (lock) {
      if (!email.equals(account)) {
        clearAll();
      }
      account = email;
      events.clear();
      events.addAll(newEvents);
      Set<String> live = new HashSet<>();
      for (EventDayEvent e : newEvents) {
        live.add(e.id);
      }
      startShown.removeIf((Predicate<String>) k ->
          !live.contains(k.substring(0, Math.max(0, k.indexOf('@')))));
      loadedFiles.removeIf((Predicate<String>) k ->
          !live.contains(k.substring(0, Math.max(0, k.indexOf('/')))));
      skippedFiles.removeIf((Predicate<String>) k ->
          !live.contains(k.substring(0, Math.max(0, k.indexOf('/')))));
      save();
    }
  }

  public String getAccount() {
    synchronized (lock) {
      return account;
    }
  }

  /**
   * Returns a copy so callers can iterate without holding lock.
   */
  public List<EventDayEvent> getEvents() {
    synchronized (lock) {
      return new ArrayList<>(events);
    }
  }

  public Set<String> getStartShown() {
    synchronized (lock) {
      return new HashSet<>(startShown);
    }
  }

  public void markStartShown(String id) {
    synchronized (lock) {
      // save runs only when add reports that the set changed, so repeated marks do not rewrite the
      // file.
      if (startShown.add(id)) {
        save();
      }
    }
  }

  public Set<String> getLoadedFiles() {
    synchronized (lock) {
      return new HashSet<>(loadedFiles);
    }
  }

  public Set<String> getSkippedFiles() {
    synchronized (lock) {
      return new HashSet<>(skippedFiles);
    }
  }


  public void unmarkFileLoaded(String key) {
    synchronized (lock) {
      if (loadedFiles.remove(key)) {
        save();
      }
    }
  }

  public void unmarkFileSkipped(String key) {
    synchronized (lock) {
      if (skippedFiles.remove(key)) {
        save();
      }
    }
  }

  /**
   * Each non-empty token is recorded with its source (a null source becomes "") and now, so
   * marking a token again refreshes its time. Entries older than the retention period are then
   * evicted. For example, at now = 2,592,000,001 an entry stored at 0 differs by more than
   * 2,592,000,000 and is removed. An entry whose time does not parse counts as 0.
   */
  public void markEndedShares(Map<String, String> tokenToFrom, long now) {
    synchronized (lock) {
      boolean changed = false;
      for (Map.Entry<String, String> te : tokenToFrom.entrySet()) {
        if (te.getKey() == null || te.getKey().isEmpty()) {
          continue;
        }
        String fromKey = te.getValue() == null ? "" : te.getValue();
        endedShares.put(te.getKey(), new String[] {fromKey, Long.toString(now)});
        changed = true;
      }
      if (endedShares.values().removeIf(e ->
          now - parseLongOrZero(e[1]) > ENDED_SHARE_RETENTION_MS)) {
        changed = true;
      }
      if (changed) {
        save();
      }
    }
  }

  public String getEndedShareFile(String token) {
    if (token == null || token.isEmpty()) {
      return null;
    }
    // load makes sure the stored state has been read before the lookup.
    load();
    synchronized (lock) {
      String[] e = endedShares.get(token);
      return e == null ? null : e[0];
    }
  }

  public void pruneEndedShares(Set<String> stillSharedTokens) {
    if (stillSharedTokens == null) {
      return;
    }
    load();
    synchronized (lock) {
      // Removes every token not in the given set, and saves only if something was removed.
      if (endedShares.keySet().removeIf(t -> !stillSharedTokens.contains(t))) {
        save();
      }
    }
  }

  public File fileTarget(EventDayEvent.EventDayFile f) {
    // sanitize keeps only ASCII letters and digits, so "a-b_1" names the file "ab1". A roadbook
    // PDF ends in .pdf and any other file in .gpx.
    return new File(dirFor(f), sanitize(f.fileId) + (f.isRoadbookPdf() ? ".pdf" : ".gpx"));
  }

  public void markFileLoaded(String key) {
    synchronized (lock) {
      if (loadedFiles.add(key)) {
        save();
      }
    }
  }

  
  public void markPdfAsked(EventDayEvent.EventDayFile f, long version) {
    try {
      if (!pdfDir.isDirectory() && !pdfDir.mkdirs()) {
        return;
      }
      writeAtomic(askedFile(f), Long.toString(version).getBytes(StandardCharsets.UTF_8));
    } catch (Exception ex) {
      Log.w("EventDayStore", "markPdfAsked failed for " + f.fileId + ": " + ex.getMessage());
    }
  }

  /** Version the user was last asked about, or -1 if never asked. */
  public long getAskedAt(EventDayEvent.EventDayFile f) {
    // readLong gives -1 when the asked file is absent or does not parse.
    return readLong(askedFile(f), -1);
  }

  /** The fileId behind an absolute PDF path, or null if it is not our own. */
  public String fileIdFromPath(String path) {
    if (path == null) {
      return null;
    }
    File f = new File(path);
    // Only files directly inside pdfDir are accepted.
    if (!pdfDir.equals(f.getParentFile())) {
      return null;
    }
    String name = f.getName();
    int dot = name.indexOf('.');
    // The id is the name up to the first dot, so "ab1.pdf" gives "ab1". A name with no dot or a
    // leading dot gives null, and the result is the sanitized id.
    return dot > 0 ? name.substring(0, dot) : null;
  }

  /** Drop every part for the file that is not its current partial. */
  public void deletePartsExcept(EventDayEvent.EventDayFile f) {
    // For id "x1" at version 7 the kept name is "x1.v7.part", and a leftover "x1.v6.part" is
    // deleted.
    String prefix = sanitize(f.fileId) + ".v";
    String keep = partFile(f).getName();
    File[] list = pdfDir.listFiles();
    if (list == null) {
      return;
    }
    for (File x : list) {
      String n = x.getName();
      if (n.startsWith(prefix) && n.endsWith(".part") && !n.equals(keep)) {
        x.delete();
      }
    }
  }

  public void markFileSkipped(String key) {
    synchronized (lock) {
      if (skippedFiles.add(key)) {
        save();
      }
    }
  }

  public long getVersion(EventDayEvent.EventDayFile f) {
    // 0 when no version file exists or it does not parse.
    return readLong(verFile(f), 0);
  }

  public boolean hasPdf(EventDayEvent.EventDayFile f) {
    File x = fileTarget(f);
    // Checks the path from fileTarget, so only a non-empty file counts.
    return x.isFile() && x.length() > 0;
  }

  public boolean putBytes(EventDayEvent.EventDayFile f, byte[] data) {
    // Empty or null data is refused, so an existing file is never replaced with zero bytes.
    if (data == null || data.length == 0) {
      return false;
    }
    try {
      File dir = dirFor(f);
      if (!dir.isDirectory() && !dir.mkdirs()) {
        return false;
      }
      // The data is written before its version, so a version file is only written after the bytes
      // are already in place. If the version write fails, the method returns false.
      writeAtomic(fileTarget(f), data);
      writeAtomic(verFile(f), Long.toString(f.version).getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (Exception e) {
      Log.w("EventDayStore", "putBytes failed for " + f.fileId + ": " + e.getMessage());
      return false;
    }
  }

  public boolean putPendingPdf(EventDayEvent.EventDayFile f, long serverVersion) {
    File pnd = pendingPdfFile(f);
    // The .pdf.next file must already be present and non-empty; this method only records the
    // server version it belongs to.
    if (!pnd.isFile() || pnd.length() == 0) {
      return false;
    }
    try {
      writeAtomic(pendingVerFile(f), Long.toString(serverVersion).getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (Exception e) {
      Log.w("EventDayStore", "putPendingPdf failed for " + f.fileId + ": " + e.getMessage());
      return false;
    }
  }

  public boolean hasPendingPdf(EventDayEvent.EventDayFile f) {
    File pnd = pendingPdfFile(f);
    return pnd.isFile() && pnd.length() > 0;
  }

  public File pendingPdfFile(EventDayEvent.EventDayFile f) {
    File parent = pdfDir;
    return new File(parent, sanitize(f.fileId) + ".pdf.next");
  }

  public long getPendingVersion(EventDayEvent.EventDayFile f) {
    return readLong(pendingVerFile(f), 0);
  }

  public boolean applyPendingPdf(EventDayEvent.EventDayFile f) {
    File pnd = pendingPdfFile(f);
    if (!pnd.isFile()) {
      return false;
    }
    long version = getPendingVersion(f);
    File target = fileTarget(f);
    // If the rename fails, the target is deleted and the rename tried once more; a second failure
    // leaves the pending file in place.
    if (!pnd.renameTo(target)) {
      target.delete();
      if (!pnd.renameTo(target)) {
        Log.w("EventDayStore", "applyPendingPdf: rename failed for " + f.fileId);
        return false;
      }
    }
    try {
      // A pending version of 0, which is also what a missing .next.ver gives, falls back to
      // f.version. For example, pending 0 and f.version 5 store 5.
      long v = version > 0 ? version : f.version;
      writeAtomic(verFile(f), Long.toString(v).getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      // A failed version write is only logged, and the method still returns true because the PDF
      // itself was moved.
      Log.w("EventDayStore", "applyPendingPdf: version not kept for " + f.fileId + ": " + e.getMessage());
    }
    pendingVerFile(f).delete();
    return true;
  }

  public void discardPendingPdf(EventDayEvent.EventDayFile f) {
    pendingPdfFile(f).delete();
    pendingVerFile(f).delete();
  }

  public final File pendingVerFile(EventDayEvent.EventDayFile f) {
    File parent = pdfDir;
    // Sidecar holding the server version of the .pdf.next file.
    return new File(parent, sanitize(f.fileId) + ".next.ver");
  }

  /**
   * Each directory keeps only files whose name up to the first dot is in its set, so the sets must
   * hold sanitized ids.
   */
  public void cleanup(Set<String> fileIds, Set<String> roadbookIds, Set<String> pdfIds) {
    deleteStale(gpxDir, fileIds);
    deleteStale(roadbookDir, roadbookIds);
    deleteStale(pdfDir, pdfIds);
  }

  /**
   * Unlike clearAll, this also resets the account and persists the empty state.
   */
  public void clear() {
    synchronized (lock) {
      clearAll();
      account = "";
      save();
    }
  }

  /**
   * Takes no lock and does not save, so callers hold lock and save afterwards. It deletes only the
   * direct entries of the three download directories; state.json in baseDir is left.
   */
  public final void clearAll() {
    events.clear();
    startShown.clear();
    loadedFiles.clear();
    skippedFiles.clear();
    endedShares.clear();
    File[] dirs = {gpxDir, roadbookDir, pdfDir};
    for (File dir : dirs) {
      File[] list = dir.listFiles();
      if (list == null) {
        continue;
      }
      for (File f : list) {
        f.delete();
      }
    }
  }

  public void removeEvents(Collection<String> eventIds) {
    if (eventIds == null || eventIds.isEmpty()) {
      return;
    }
    synchronized (lock) {
      boolean changed = false;
      // The |= chain runs every removeIf and saves once if any set changed.
      changed |= events.removeIf((Predicate<EventDayEvent>) e -> eventIds.contains(e.id));
      changed |= startShown.removeIf((Predicate<String>) k ->
          eventIds.contains(EventDaySchedule.eventOfKey(k)));
      changed |= loadedFiles.removeIf((Predicate<String>) k ->
          eventIds.contains(EventDaySchedule.eventOfKey(k)));
      changed |= skippedFiles.removeIf((Predicate<String>) k ->
          eventIds.contains(EventDaySchedule.eventOfKey(k)));
      if (changed) {
        save();
      }
    }
  }

  /**
   * Deletes every file in the file's directory whose name up to the first dot equals the sanitized
   * id. For id "ab1" this includes ab1.pdf, ab1.ver, ab1.asked, ab1.pdf.next and ab1.v3.part.
   */
  public void deleteFilesFor(EventDayEvent.EventDayFile f) {
    String key = sanitize(f.fileId);
    if (key.isEmpty()) {
      return;
    }
    File[] list = dirFor(f).listFiles();
    if (list == null) {
      return;
    }
    for (File x : list) {
      String name = x.getName();
      int dot = name.indexOf('.');
      String root = dot > 0 ? name.substring(0, dot) : name;
      if (key.equals(root)) {
        x.delete();
      }
    }
  }

  public File partFile(EventDayEvent.EventDayFile f) {
    File parent = pdfDir;
    return new File(parent, sanitize(f.fileId) + ".v" + f.version + ".part");
  }

  public final File dirFor(EventDayEvent.EventDayFile f) {
    // isRoadbookPdf is checked first, so such files always go to pdfDir.
    return f.isRoadbookPdf() ? pdfDir : (f.isRoadbook() ? roadbookDir : gpxDir);
  }

  public final File verFile(EventDayEvent.EventDayFile f) {
    return new File(dirFor(f), sanitize(f.fileId) + ".ver");
  }

  public static String sanitize(String id) {
    // null becomes "" instead of throwing.
    return id == null ? "" : id.replaceAll("[^A-Za-z0-9]", "");
  }

  public static long parseLongOrZero(String s) {
    try {
      return Long.parseLong(s);
    } catch (Exception e) {
      // Any failure, including null or non-numeric text, gives 0.
      return 0;
    }
  }

  public static long readLong(File f, long fallback) {
    if (!f.isFile()) {
      return fallback;
    }
    try (InputStream in = new FileInputStream(f)) {
      // One read of at most 32 bytes is enough for a long's decimal text (up to 20 characters with
      // sign). Surrounding whitespace is trimmed, and any error returns fallback.
      byte[] b = new byte[32];
      int n = in.read(b);
      if (n <= 0) {
        return fallback;
      }
      return Long.parseLong(new String(b, 0, n, StandardCharsets.UTF_8).trim());
    } catch (Exception e) {
      return fallback;
    }
  }

  public static void writeAtomic(File dest, byte[] data) throws IOException {
    // The temp file sits in the same directory as dest, so the rename stays within one file
    // system. A reader sees either the old file or the complete new one.
    File tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
    try (OutputStream out = new FileOutputStream(tmp)) {
      out.write(data);
      out.flush();
    }
    if (!tmp.renameTo(dest)) {
      // If the first rename fails, dest is deleted and the rename retried. A second failure is
      // only logged, not thrown, so callers get no exception.
      dest.delete();
      if (!tmp.renameTo(dest)) {
        Log.w("EventDayStore", "rename failed: " + dest);
      }
    }
  }

  public static void deleteStale(File dir, Set<String> keep) {
    File[] list = dir.listFiles();
    if (list == null) {
      return;
    }
    for (File f : list) {
      String name = f.getName();
      int dot = name.indexOf('.');
      // "ab1.ver" gives root "ab1"; a name with no dot or a leading dot is compared whole.
      String root = dot > 0 ? name.substring(0, dot) : name;
      if (!keep.contains(root)) {
        f.delete();
      }
    }
  }

  public static void addStrings(JSONArray arr, Set<String> out) {
    if (arr == null) {
      return;
    }
    for (int i = 0; i < arr.length(); i++) {
      // optString turns non-string elements into text, and empty strings are skipped.
      String s = arr.optString(i, "");
      if (!s.isEmpty()) {
        out.add(s);
      }
    }
  }
}
