/*
 * Keeps reports in a file-backed MapDB B-tree keyed by their start value. Reads run under the
 * shared lock, and the file swap during compaction runs under the exclusive lock. Each batch
 * passed to put is committed, and when a megabyte limit is set the total size of the store files
 * is checked. Going over the limit triggers compaction, which copies the newest reports into a
 * temporary database, deletes the old files, moves the copy into place and reopens it. The
 * constructor opens the store, so the cache is usable as soon as it is created.
 */
package com.belnovik.fluo.box.util;

import com.belnovik.fluo.box.FluoBox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportsCache {

    /**
     * Matches only reports whose type is TRACK; the track shortcuts below pass it as their filter.
     */
    private static final Predicate<FluoBox.Events.Report> TRACKS = report -> FluoBox.Events.ReportType.TRACK.equals(report.type);
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportsCache.class);
    private static final String REPORTS = "reports";

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final File path;
    /**
     * Size limit in megabytes; -1, the initial value, turns off the size check that put runs.
     */
    private int limit = -1;
    private DB db;
    /**
     * Keys are report start values, so a report with the same start as a stored one replaces it.
     */
    private BTreeMap<Long, FluoBox.Events.Report> reports;

    public ReportsCache(File path) {
        this.path = path;
        setup();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void put(List<FluoBox.Events.Report> list) {
        list.forEach(r -> {
            reports.put(r.start, r);
        });
        // The whole batch is committed as one transaction before the size check can start a
        // compaction.
        commit();
        checkLimit();
    }

    public List<FluoBox.Events.Report> recentTracks(int last) {
        return recent(last, TRACKS);
    }

    public List<FluoBox.Events.Report> tracks(long from, long to) {
        return list(from, to, TRACKS);
    }

    public List<FluoBox.Events.Report> recent(int last, Predicate<FluoBox.Events.Report> f) {
        lock.readLock().lock();
        final List<FluoBox.Events.Report> recent = new ArrayList<>();
        final Iterator<Map.Entry<Long, FluoBox.Events.Report>> iterator = reports.descendingEntryIterator();
        // Walks from the largest start downward and counts only matching reports, so the result is
        // newest first; a last of zero or less gives an empty list.
        while (last > 0 && iterator.hasNext()) {
            final FluoBox.Events.Report r = iterator.next().getValue();
            if (f.test(r)) {
                recent.add(r);
                last--;
            }
        }
        lock.readLock().unlock();
        return recent;
    }

    public List<FluoBox.Events.Report> list(long from, long to, Predicate<FluoBox.Events.Report> f) {
        lock.readLock().lock();
        final List<FluoBox.Events.Report> list = new ArrayList<>();
        // Both bounds are inclusive, and matches come back in ascending start order.
        reports.subMap(from, true, to, true).forEach((k, r) -> {
            if (f.test(r)) {
                list.add(r);
            }
        });
        lock.readLock().unlock();
        return list;
    }

    public List<FluoBox.Events.Report> list(long from, int n, Predicate<FluoBox.Events.Report> f) {
        lock.readLock().lock();
        final List<FluoBox.Events.Report> list = new ArrayList<>();
        // Starts strictly after from, in ascending order; a null filter accepts every report, and
        // the loop stops once n reports are collected.
        for (FluoBox.Events.Report r : reports.tailMap(from, false).values()) {
            if (list.size() == n) {
                break;
            }
            if (f != null && !f.test(r)) {
                continue;
            }
            list.add(r);
        }
        lock.readLock().unlock();
        return list;
    }

    public void commit() {
        db.commit();
    }

    public void close() {
        db.close();
    }

    public void compact() {
        LOGGER.debug("Will compact reports database.");
        final File tempDbFile = new File(path.getParent(), "reports-tmp.db");
        final DB tempDB = DBMaker
            .fileDB(tempDbFile)
            .transactionEnable()
            .make();
        final BTreeMap<Long, FluoBox.Events.Report> tempReports = tempDB
            .treeMap(REPORTS, Serializer.LONG, Serializer.JAVA)
            .createOrOpen();
        // Copy the newest reports into a fresh database until it reaches 75% of the size limit (in MB).
        final long target = Math.round(0.75 * limit) * 1024 * 1024;
        // Iterating newest first means the oldest reports are the ones left out of the copy.
        final Iterator<Map.Entry<Long, FluoBox.Events.Report>> iterator = this.reports.descendingEntryIterator();
        // Size is measured only after each commit of up to 1000 reports, so the copy can pass the
        // target by up to one batch; with limit 100 the target is 75 * 1024 * 1024 = 78,643,200
        // bytes.
        while (iterator.hasNext() && totalSize(tempDB) < target) {
            for (int i = 0; i < 1000 && iterator.hasNext(); i++) {
                final Map.Entry<Long, FluoBox.Events.Report> next = iterator.next();
                tempReports.put(next.getKey(), next.getValue());
            }
            tempDB.commit();
        }
        // The exclusive lock keeps readers out while the old store is closed, its files replaced
        // and the store reopened.
        lock.writeLock().lock();
        try {
            // The file list is read from the still-open store, and those files are deleted after
            // it closes.
            final Iterable<String> allFiles = db.getStore().getAllFiles();
            db.close();
            allFiles.forEach(f -> new File(f).delete());
            tempDB.close();
            try {
                Files.move(tempDbFile.toPath(), new File(path, "reports.db").toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Reopens reports.db so that reports points at the compacted tree.
            setup();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void setup() {
        this.db = DBMaker
            .fileDB(new File(path, "reports.db"))
            .transactionEnable()
            .make();
        this.reports = db
            .treeMap(REPORTS, Serializer.LONG, Serializer.JAVA)
            .createOrOpen();
    }

    private void checkLimit() {
        if (limit == -1) return;
        final long size = totalSize(db);
        // Integer division gives whole megabytes: with limit 100, 105,906,176 bytes is 101 and
        // compacts, while 104,857,600 bytes is 100 and does not.
        if (Math.round(size / 1024 / 1024) > limit) {
            compact();
        }
    }

    /**
     * Sums on-disk byte lengths of every file the store lists; File.length gives 0 for a file that
     * does not exist.
     */
    public static long totalSize(DB db) {
        long total = 0;
        for (String s : db.getStore().getAllFiles()) {
            total += new File(s).length();
        }
        return total;
    }

}
