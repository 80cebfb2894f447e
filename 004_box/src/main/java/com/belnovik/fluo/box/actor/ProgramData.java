/*
 * Actor that owns the box's breaks and schedules held in a shared mutable cache. Act messages from
 * clients list, create, read, update and delete entries and are answered with a feedback object.
 * Feedback messages arriving from the remote database are applied to the cache and are not
 * answered. Each applied change commits the cache and then publishes an event on PROGRAM_TOPIC.
 * Entries created locally get order -1; any other order marks an entry as read-only, so local
 * updates and deletes on it return ReadOnlyError.
 */
package com.belnovik.fluo.box.actor;

import akka.actor.UntypedActor;

import com.belnovik.akka.util.PubSubEventBus;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.protocol.Protocol;

public class ProgramData extends UntypedActor implements FluoBox.Program {

  /**
   * Event bus topic on which every break and schedule change is published after the cache commit.
   */
  public static final String PROGRAM_TOPIC = "ProgramTopic";

  private final PubSubEventBus bus = PubSubEventBus.bus(context().system());

  private final Cache.Mutable cache;

  public ProgramData(Cache.Mutable cache) {
    this.cache = cache;
  }

  @Override
  public void onReceive(Object msg) throws Exception {
    if (msg instanceof Protocol.Act) {
      onAct((Protocol.Act) msg);
    } else if (msg instanceof Protocol.Feedback) {
      onFeedback((Protocol.Feedback) msg);
    } else unhandled(msg);
  }

  ///////////////
  // onAct

  private void onAct(Protocol.Act act) {
    // Stays null for unhandled acts, so those get no reply.
    Object feedback = null;

    /** Breaks */
    if (act instanceof ListBreaks) feedback = listBreaks();
    else if (act instanceof CreateBreak) feedback = createBreak((CreateBreak) act);
    else if (act instanceof ReadBreak) feedback = readBreak((ReadBreak) act);
    else if (act instanceof UpdateBreak) feedback = updateBreak((UpdateBreak) act);
    else if (act instanceof DeleteBreak) feedback = deleteBreak((DeleteBreak) act);
    /** Schedules */
    else if (act instanceof ListSchedules) feedback = listSchedules();
    else if (act instanceof CreateSchedule) feedback = createSchedule((CreateSchedule) act);
    else if (act instanceof ReadSchedule) feedback = readSchedule((ReadSchedule) act);
    else if (act instanceof UpdateSchedule) feedback = updateSchedule((UpdateSchedule) act);
    else if (act instanceof DeleteSchedule) feedback = deleteSchedule((DeleteSchedule) act);
    else unhandled(act);

    if (feedback != null) sender().tell(feedback, self());
  }

  ///////////////
  // onFeedback

  /** Changes coming from the remote database. */
  private void onFeedback(Protocol.Feedback feedback) {
    // Remote changes go through the same handlers as local ones, with local=false so the entry is
    // stored against the remote database.
    if (feedback instanceof BreakCreated) onBreakCreated((BreakCreated) feedback, false);
    else if (feedback instanceof BreakUpdated) onBreakUpdated((BreakUpdated) feedback, false);
    else if (feedback instanceof BreakDeleted) onBreakDeleted((BreakDeleted) feedback);
    else if (feedback instanceof ScheduleCreated)
      onScheduleCreated((ScheduleCreated) feedback, false);
    else if (feedback instanceof ScheduleUpdated)
      onScheduleUpdated((ScheduleUpdated) feedback, false);
    else if (feedback instanceof ScheduleDeleted) onScheduleDeleted((ScheduleDeleted) feedback);
    else unhandled(feedback);
  }

  /** Load all breaks including both local and remote. No pagination for now. */
  private BreaksListed listBreaks() {
    return new BreaksListed(cache.breaks().values());
  }

  /** Create a new break under a generated unique key. Items that already have a key are rejected. */
  private BreakCreated createBreak(CreateBreak create) {
    Break item = create.item;
    // An item that already has a key is refused with BreakCreated(null); creation always assigns
    // the key itself.
    if (item.key != null) return new BreakCreated(null);
    else {
      String key = Cache.generateKey(cache.breaks().keySet());
      // Order -1 marks the break as locally owned and so editable; update and delete check exactly
      // this value.
      item = new Break(key, -1, item);
      BreakCreated created = new BreakCreated(item);
      onBreakCreated(created, true);
      return created;
    }
  }

  private void onBreakCreated(BreakCreated created, boolean local) {
    // The cache is committed before publishing, so a subscriber that reads the cache on the event
    // sees the change.
    cache.breaks.put(local ? "localDatabase" : "remoteDatabase", created.item);
    cache.commit();
    bus.publish(PROGRAM_TOPIC, created);
  }

  /** Read a single break. */
  private BreakRead readBreak(ReadBreak read) {
    return new BreakRead(cache.breaks.get(read.key));
  }

  /** Update a break. */
  private Protocol.Feedback updateBreak(UpdateBreak update) {
    final Break item = cache.breaks.get(update.item.key);
    // An unknown key answers BreakUpdated(null, null); an existing entry whose order is not -1 is
    // read-only.
    if (item == null) return new BreakUpdated(null, null);
    else if (item.order != -1) return FluoBox.Manage.ReadOnlyError.SINGLETON;
    else {
      // The stored copy is rebuilt with the requested key and order -1, so an update cannot change
      // a break's order.
      Break newBreak = new Break(update.item.key, -1, update.item);
      BreakUpdated updated = new BreakUpdated(item, newBreak);
      onBreakUpdated(updated, true);
      return updated;
    }
  }

  private void onBreakUpdated(BreakUpdated updated, boolean local) {
    cache.breaks.put(local ? "localDatabase" : "remoteDatabase", updated.item);
    cache.commit();
    bus.publish(PROGRAM_TOPIC, updated);
  }

  /** Delete break. */
  private Protocol.Feedback deleteBreak(DeleteBreak delete) {
    final Break remove = cache.breaks.get(delete.key);
    // Deleting an unknown key is answered with a null removed item, and nothing is published.
    if (remove == null) return new BreakDeleted(delete.key, null);
    else if (remove.order != -1) return FluoBox.Manage.ReadOnlyError.SINGLETON;
    else {
      BreakDeleted deleted = new BreakDeleted(delete.key, remove);
      onBreakDeleted(deleted);
      return deleted;
    }
  }

  private void onBreakDeleted(BreakDeleted deleted) {
    final Break remove = cache.breaks.remove(deleted.key);
    // For remote deletes the event is rebuilt with the break that was actually removed; it is
    // still published when nothing matched.
    if (remove != null) deleted = new BreakDeleted(deleted.key, remove);
    cache.commit();
    bus.publish(PROGRAM_TOPIC, deleted);
  }

  /** Load all schedules. No pagination for now. */
  private SchedulesListed listSchedules() {
    return new SchedulesListed(cache.schedules().values());
  }

  /** Create schedule. */
  private ScheduleCreated createSchedule(CreateSchedule create) {
    Schedule schedule = create.schedule;
    // Same rule as breaks: a schedule arriving with a key is refused with a null result.
    if (schedule.key != null) return new ScheduleCreated(null);
    else {
      final String key = Cache.generateKey(cache.schedules().keySet());
      // Order -1 makes the new schedule editable and deletable locally.
      schedule = new Schedule(key, -1, schedule);
      ScheduleCreated created = new ScheduleCreated(schedule);
      onScheduleCreated(created, true);
      return created;
    }
  }

  private void onScheduleCreated(ScheduleCreated created, boolean local) {
    cache.schedules.put(local ? "localDatabase" : "remoteDatabase", created.schedule);
    cache.commit();
    bus.publish(PROGRAM_TOPIC, created);
  }

  /** Read a single schedule. */
  private ScheduleRead readSchedule(ReadSchedule read) {
    return new ScheduleRead(cache.schedules.get(read.key));
  }

  /** Update schedule. */
  private Protocol.Feedback updateSchedule(UpdateSchedule update) {
    final Schedule schedule = cache.schedules.get(update.schedule.key);
    if (schedule == null) return new ScheduleUpdated(null, null);
    else if (schedule.order != -1) return FluoBox.Manage.ReadOnlyError.SINGLETON;
    else {
      // As with breaks, the key comes from the request and the order is forced back to -1.
      final Schedule newSchedule =
          new Schedule(update.schedule.key, -1, update.schedule);
      ScheduleUpdated updated = new ScheduleUpdated(schedule, newSchedule);
      onScheduleUpdated(updated, true);
      return updated;
    }
  }

  private void onScheduleUpdated(ScheduleUpdated updated, boolean local) {
    cache.schedules.put(local ? "localDatabase" : "remoteDatabase", updated.schedule);
    cache.commit();
    bus.publish(PROGRAM_TOPIC, updated);
  }

  /** Delete schedule. */
  private Protocol.Feedback deleteSchedule(DeleteSchedule delete) {
    final Schedule remove = cache.schedules.get(delete.key);
    if (remove == null) return new ScheduleDeleted(delete.key, null);
    else if (remove.order != -1) return FluoBox.Manage.ReadOnlyError.SINGLETON;
    else {
      ScheduleDeleted deleted = new ScheduleDeleted(delete.key, remove);
      onScheduleDeleted(deleted);
      return deleted;
    }
  }

  private void onScheduleDeleted(ScheduleDeleted deleted) {
    final Schedule remove = cache.schedules.remove(deleted.key);
    // The event is rebuilt with the removed schedule, if any.
    if (remove != null) deleted = new ScheduleDeleted(deleted.key, remove);
    cache.commit();
    // Unlike breaks, a schedule delete is published only when an entry was actually removed,
    // although the cache is committed in both cases.
    if (remove != null) bus.publish(PROGRAM_TOPIC, deleted);
  }
}
