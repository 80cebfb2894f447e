/*
 * Compares a fresh list of schedules, breaks, blends or track lists with the saved map and turns
 * the differences into Protocol.Feedback messages. Each public method supplies how to read an
 * item's key and which feedback types to build, and the shared diff does the comparison. Nothing
 * in savedItems is changed.
 */
package com.belnovik.fluo.box.util;

import com.belnovik.fluo.box.FluoBox;
import com.belnovik.protocol.Protocol;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class DiffHandler {

	public static List<Protocol.Feedback> schedule(List<FluoBox.Program.Schedule> newItems, Map<String, FluoBox.Program.Schedule> savedItems) {
		// Schedule updates carry both the old and the new value, and deletions carry key and
		// value, as with breaks; blends and track lists send only the new value or the key.
		return diff(newItems, savedItems, s -> s.key, new FeedbackProvider<FluoBox.Program.Schedule>() {

			@Override public Protocol.Feedback created(FluoBox.Program.Schedule value) { return new FluoBox.Program.ScheduleCreated(value); }

			@Override public Protocol.Feedback updated(FluoBox.Program.Schedule old, FluoBox.Program.Schedule newSch) { return new FluoBox.Program.ScheduleUpdated(old, newSch); }

			@Override public Protocol.Feedback deleted(FluoBox.Program.Schedule value) { return new FluoBox.Program.ScheduleDeleted(value.key, value); }
		});
	}

	public static List<Protocol.Feedback> breaks(List<FluoBox.Program.Break> newItems, Map<String, FluoBox.Program.Break> savedItems) {
		return diff(newItems, savedItems, br -> br.key, new FeedbackProvider<FluoBox.Program.Break>() {

			@Override
			public Protocol.Feedback created(FluoBox.Program.Break value) { return new FluoBox.Program.BreakCreated(value); }

			@Override
			public Protocol.Feedback updated(FluoBox.Program.Break old, FluoBox.Program.Break newBr) { return new FluoBox.Program.BreakUpdated(old, newBr); }

			@Override
			public Protocol.Feedback deleted(FluoBox.Program.Break value) { return new FluoBox.Program.BreakDeleted(value.key, value); }
		});
	}

	public static List<Protocol.Feedback> blends(List<FluoBox.Library.Blend> newItems, Map<String, FluoBox.Library.Blend> savedItems) {
		return diff(newItems, savedItems, bl -> bl.key, new FeedbackProvider<FluoBox.Library.Blend>() {

			@Override
			public Protocol.Feedback created(FluoBox.Library.Blend value) { return new FluoBox.Library.BlendCreated(value); }

			@Override
			public Protocol.Feedback updated(FluoBox.Library.Blend old, FluoBox.Library.Blend newBl) { return new FluoBox.Library.BlendUpdated(newBl); }

			@Override
			public Protocol.Feedback deleted(FluoBox.Library.Blend value) { return new FluoBox.Library.BlendDeleted(value.key); }
		});
	}

	public static List<Protocol.Feedback> trackLists(List<FluoBox.Library.TrackList> newItems, Map<String, FluoBox.Library.TrackList> savedItems) {
		return diff(newItems, savedItems, t -> t.key, new FeedbackProvider<FluoBox.Library.TrackList>() {

			@Override
			public Protocol.Feedback created(FluoBox.Library.TrackList value) { return new FluoBox.Library.TrackListCreated(value); }

			@Override
			public Protocol.Feedback updated(FluoBox.Library.TrackList old, FluoBox.Library.TrackList newT) { return new FluoBox.Library.TrackListUpdated(newT); }

			@Override
			public Protocol.Feedback deleted(FluoBox.Library.TrackList value) { return new FluoBox.Library.TrackListDeleted(value.key); }
		});
	}

	private static <T> List<Protocol.Feedback> diff(List<T> newItems, Map<String, T> savedItems, Function<T, String> keyOf, FeedbackProvider<T> feedbackProvider) {
		// Set of local keys
		final Set<String> localKeys = new HashSet<>(savedItems.keySet());
		final List<Protocol.Feedback> diff = new LinkedList<>();

		// Worked example: saved {a: A1, b: B} and new [A2, c] give updated(A1, A2), created(c),
		// then deleted(B). An item equal to its saved copy yields nothing.
		for (T remote : newItems) {
			final String key = keyOf.apply(remote);
			// Check if local case exists with key
			final T local = localKeys.contains(key) ? savedItems.get(key) : null;

			// Case was created
			if (local == null) {
				diff.add(feedbackProvider.created(remote));
			}
			// Updated
			else if (!local.equals(remote)) {
				// A change is detected only by equals on the item type, so that method decides
				// what counts as an update.
				diff.add(feedbackProvider.updated(local, remote));
			}

			// Because the key is removed here, a later new item with the same key finds no local
			// match and is reported as created again.
			localKeys.remove(key);
		}

		// Remaining keys are considered deleted since they were not in the new items
		for (final String localKey : localKeys) {
			// Deletions come after all creates and updates, in the HashSet's iteration order, and
			// keys whose saved value is null are skipped.
			final T local = savedItems.get(localKey);
			if (local != null) {
				diff.add(feedbackProvider.deleted(local));
			}
		}

		return diff;
	}

	/**
	 * Builds the feedback message for one kind of item; each public method gives its own anonymous
	 * implementation.
	 */
	private interface FeedbackProvider<T> {
		Protocol.Feedback created(T value);
		Protocol.Feedback updated(T oldValue, T newValue);
		Protocol.Feedback deleted(T value);
	}
}
