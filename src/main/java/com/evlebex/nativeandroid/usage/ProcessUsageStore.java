/*
 * Counts per-app upload and download bytes in memory, keyed by five-minute bucket and owning app,
 * and saves them to a per-scope SQLite database. open resolves a packet's owning UID and returns a
 * counter that adds into a shared concurrent map of cells. A task on one daemon thread calls flush
 * every five seconds. flush drains the cells in one transaction, trims old or oversized data, and
 * puts the counts back if the write fails. read flushes first, then sums rows per owner over a
 * time range.
 */
package com.evlebex.nativeandroid.usage;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;

import com.evlebex.nativeandroid.engine.IpPacket;
import com.evlebex.nativeandroid.engine.ProcessTrafficMeter;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class ProcessUsageStore implements ProcessTrafficMeter {
 // Usage is kept in 5-minute buckets for 31 days, in a database capped at 64 MiB.
 private static final long BUCKET_MILLIS = 300_000, MAX_BUCKETS = 8928, MAX_BYTES = 64L * 1024 * 1024;
 /**
  * One thread is shared by every store, so scheduled flushes and async reads run one at a time.
  */
 private static final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor(r -> { var t = new Thread(r, "process-usage-local"); t.setDaemon(true); return t; });
 private final Context context; private final LongSupplier clock; private final SQLiteOpenHelper database; private final ConcurrentHashMap<Key, Cell> cells = new ConcurrentHashMap<>();
 /**
  * Bucket of the last successful flush, which lets flush skip the database when nothing is
  * pending.
  */
 private long lastMaintenanceBucket = Long.MIN_VALUE;
 private volatile String error = "";
 public ProcessUsageStore(Context context, String scope) { this(context, scope, System::currentTimeMillis); }
 public ProcessUsageStore(Context context, String scope, LongSupplier clock) {
  this.clock = clock; this.context = context.getApplicationContext();
  String digest;
  // Lowercasing before hashing makes scopes that differ only in case share one database file.
  try { digest = hex(MessageDigest.getInstance("SHA-256").digest(scope.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))); }
  catch (Exception e) { throw new IllegalStateException(e); }
  database = new SQLiteOpenHelper(this.context, "process-usage-" + digest + ".db", null, 1) {
   @Override public void onConfigure(SQLiteDatabase db) {
    db.enableWriteAheadLogging(); db.execSQL("PRAGMA synchronous=NORMAL");
    try (Cursor cursor = db.rawQuery("PRAGMA max_page_count=" + (MAX_BYTES / DatabaseUtils.longForQuery(db, "PRAGMA page_size", null)), null)) { cursor.moveToFirst(); }
    try (Cursor cursor = db.rawQuery("PRAGMA wal_autocheckpoint=256", null)) { cursor.moveToFirst(); }
   }
   @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE usage(bucket INTEGER,owner TEXT,name TEXT,up INTEGER,down INTEGER,estimated REAL,PRIMARY KEY(bucket,owner)) WITHOUT ROWID"); }
   // Only schema version 1 exists; any version change fails instead of migrating.
   @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { throw new IllegalStateException("USAGE_SCHEMA"); }
  };
  var weak = new WeakReference<>(this); var task = new ScheduledFuture<?>[1];
  // The task holds the store only weakly, so the static executor does not keep it alive; once the
  // store is collected, the task cancels itself through the array slot.
  task[0] = writer.scheduleWithFixedDelay(() -> { var store = weak.get(); if (store == null) task[0].cancel(false); else store.flush(); }, 5, 5, TimeUnit.SECONDS);
 }
 private static String hex(byte[] bytes) { var value = new StringBuilder(); for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 255)); return value.toString(); }
 public String error() { return error; }
 @Override public Counter open(IpPacket packet) {
  var owner = owner(packet);
  // The owner is resolved once per open, but each call takes its bucket from the clock at that
  // moment. Negative deltas are dropped. Once the map holds 2048 cells, every later count goes to
  // the single overflow owner, even from owners that already have a cell.
  return (up, down) -> { if (up < 0 || down < 0) return; long bucket = clock.getAsLong() / BUCKET_MILLIS; var countedOwner = cells.size() >= 2048 ? new Owner("other", "其他应用（统计数量上限）") : owner;
   // The cell lock keeps these additions from interleaving with flush reading and zeroing the
   // counts.
   cells.compute(new Key(bucket, countedOwner.key()), (ignored, cell) -> { if (cell == null) cell = new Cell(countedOwner.name()); synchronized (cell) { cell.up += up; cell.down += down; } return cell; }); };
 }
 private record Key(long bucket, String owner) {} private record Owner(String key, String name) {} private static final class Cell { final String name; long up, down; Cell(String name) { this.name = name; } }
 private Owner owner(IpPacket packet) {
  try {
   var manager = context.getSystemService(ConnectivityManager.class);
   // Ports come from payload offsets 0 and 2, where TCP and UDP headers hold the source and
   // destination port.
   int uid = manager.getConnectionOwnerUid(packet.protocol, new InetSocketAddress(InetAddress.getByAddress(packet.source), IpPacket.u16(packet.payload, 0)), new InetSocketAddress(InetAddress.getByAddress(packet.destination), IpPacket.u16(packet.payload, 2)));
   if (uid < 0) return new Owner("unknown", "未识别应用");
   var packages = context.getPackageManager().getPackagesForUid(uid); if (packages == null || packages.length == 0) return new Owner("uid:" + uid, "应用 UID " + uid + "（名称不可见）");
   // Sorting makes the chosen label and the key independent of the order the package manager
   // returns.
   Arrays.sort(packages); String name; try { name = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packages[0], 0)).toString(); } catch (Exception ignored) { name = packages[0]; }
   // The key pairs the UID with a hash of all its package names, so a change in the package set
   // yields a new owner.
   if (packages.length > 1) name += "（共享UID）"; var key = uid + ":" + hex(MessageDigest.getInstance("SHA-256").digest(String.join("/", packages).getBytes(StandardCharsets.UTF_8)));
   return new Owner(key, name.substring(0, Math.min(96, name.length())) + " · UID " + uid);
  } catch (Exception ignored) { return new Owner("unknown", "未识别应用"); }
 }
 public synchronized void flush() {
  long expired = clock.getAsLong() / BUCKET_MILLIS - MAX_BUCKETS;
  // Cells more than 8928 buckets old are dropped unsaved.
  cells.keySet().removeIf(key -> key.bucket < expired); if (cells.isEmpty() && lastMaintenanceBucket == clock.getAsLong() / BUCKET_MILLIS) return;
  var retry = new HashMap<Key, long[]>();
  try {
   var db = database.getWritableDatabase(); db.beginTransaction(); try {
    // Drop the oldest buckets while the stored data exceeds 56 MiB.
    for (int n = 0; n < 128; n++) {
     // Used size is total pages minus free-list pages, times page size, since deletes leave free
     // pages in the file.
     long bytes = (DatabaseUtils.longForQuery(db, "PRAGMA page_count", null) - DatabaseUtils.longForQuery(db, "PRAGMA freelist_count", null)) * DatabaseUtils.longForQuery(db, "PRAGMA page_size", null);
     if (bytes <= 56L * 1024 * 1024) break; long oldest = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MIN(bucket),0) FROM usage", null);
     // Never deletes the current bucket, and the loop allows at most 128 deletions per flush.
     if (oldest >= clock.getAsLong() / BUCKET_MILLIS) break; db.delete("usage", "bucket=?", new String[]{Long.toString(oldest)});
    } for (var entry : cells.entrySet()) {
     // Counts are taken and zeroed under the cell lock, so increments that arrive during the write
     // are kept for the next flush.
     long up, down; var cell = entry.getValue(); synchronized (cell) { up = cell.up; down = cell.down; cell.up = cell.down = 0; } if (up == 0 && down == 0) continue;
     var key = entry.getKey(); retry.put(key, new long[]{up, down});
     // An existing row for the same bucket and owner is added to, and its name is refreshed.
     db.execSQL("INSERT INTO usage(bucket,owner,name,up,down) VALUES(?,?,?,?,?) ON CONFLICT(bucket,owner) DO UPDATE SET name=excluded.name,up=up+excluded.up,down=down+excluded.down", new Object[]{key.bucket, key.owner, cell.name, up, down});
    } db.delete("usage", "bucket<?", new String[]{Long.toString(clock.getAsLong() / BUCKET_MILLIS - MAX_BUCKETS)}); db.setTransactionSuccessful(); } finally { db.endTransaction(); } error = ""; lastMaintenanceBucket = clock.getAsLong() / BUCKET_MILLIS;
  } catch (RuntimeException ignored) {
   // Put the unsaved counts back so the next flush retries them.
   for (var entry : retry.entrySet()) { var cell = cells.get(entry.getKey()); if (cell != null) synchronized (cell) { cell.up += entry.getValue()[0]; cell.down += entry.getValue()[1]; } } error = "本地统计暂未保存，请检查存储空间。";
  }
  // Empty past-bucket cells are removed inside computeIfPresent, so a concurrent increment can't
  // slip in between the check and the removal.
  long current = clock.getAsLong() / BUCKET_MILLIS; for (var key : cells.keySet()) if (key.bucket < current) cells.computeIfPresent(key, (ignored, cell) -> { synchronized (cell) { return cell.up == 0 && cell.down == 0 ? null : cell; } });
 }
 public synchronized List<Row> read(long start, long end, int offset) {
  flush(); var rows = new ArrayList<Row>();
  // The end is rounded up to a whole bucket: end 600001 ms gives (600001+299999)/300000 = 3, so
  // bucket 2 is included. At most 101 owners are returned, largest total first.
  try (var cursor = database.getReadableDatabase().rawQuery("SELECT owner,MAX(name),SUM(up),SUM(down) FROM usage WHERE bucket>=? AND bucket<? GROUP BY owner ORDER BY SUM(up)+SUM(down) DESC LIMIT 101 OFFSET " + Math.max(0, offset), new String[]{Long.toString(start / BUCKET_MILLIS), Long.toString((end + BUCKET_MILLIS - 1) / BUCKET_MILLIS)})) {
   while (cursor.moveToNext()) rows.add(new Row(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3)));
  } return rows;
 }
 /**
  * Any runtime failure is reported as a fixed message, not as the exception.
  */
 public void readAsync(long start, long end, int offset, Consumer<List<Row>> success, Consumer<String> failure) { writer.execute(() -> { try { success.accept(read(start, end, offset)); } catch (RuntimeException e) { failure.accept("本地统计暂不可用，VPN不受影响。"); } }); }
 public void flushAsync() { writer.execute(this::flush); }
 public record Row(String owner, String name, long upload, long download) {}
}
