/*
 * Exposes the music library over HTTP under /api/library, turning each request into one message
 * sent to a backing actor with the Akka ask pattern. Every handler picks its target actor
 * (metadata goes to the library actor, blends, tags and track lists to the data actor), asks it
 * with a 30 second limit and hands the reply future plus a static mapper to DataResult, whose
 * deferred result is returned to Spring. Each mapper casts the reply to the expected message type
 * and pulls out its payload, throwing a not-found or bad-request exception when that payload is
 * null. Both setters must run before the first request, because every handler reads the actor map
 * and the dispatcher.
 */
package com.belnovik.fluo.box.library;

import akka.actor.ActorRef;
import akka.pattern.Patterns;

import com.belnovik.actor.ActorMap;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.spring.DataResult;
import com.belnovik.fluo.box.spring.HttpExceptions;

import java.util.Collection;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.async.DeferredResult;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Handlers return as soon as the message is sent; the deferred result is held by the DataResult
 * built from the ask future, so no servlet thread waits for the actor's reply.
 */
@Controller
@RequestMapping("/api/library")
public class LibraryController implements FluoBox.Library
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LibraryController.class);

    /**
     * Passed as the ask timeout in milliseconds, so an actor that has not replied within 30
     * seconds leaves the ask future failed with a timeout.
     */
    private static final int TIMEOUT   = 30_000;

    /**
     * Execution context handed to every DataResult; it stays null until setDispatcher runs.
     */
    private ExecutionContext dispatcher;
    /**
     * Registry of running actors, searched by path key on every request; it stays null until
     * setActors runs, and data() and library() dereference it.
     */
    private ActorMap         actors;

    /**
     * Filled in through a setter rather than the constructor, so the controller can be built
     * before the actor system is available.
     */
    public void setActors(ActorMap actors)
    {
        this.actors = actors;
    }

    /**
     * Same rule as setActors: it must be called before any request is served.
     */
    public void setDispatcher(ExecutionContext ec)
    {
        this.dispatcher = ec;
    }

    @RequestMapping(value = "/metadata/{uri}", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody DeferredResult<TrackMetadata> metadata(@PathVariable String uri)
    {
        // library() runs before the message is sent, so a missing library actor ends the request
        // with the unavailable exception and no ask is started.
        Future<Object> ask = Patterns.ask(library(), new ReadMetadata(uri), TIMEOUT);
        // The mapper runs only on a successful reply; the DataResult itself is dropped and only
        // its deferred field reaches Spring.
        return result(ask, LibraryController::fromMetadataRead).deferred;
    }

    @RequestMapping(value = "/blend", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody DeferredResult<Collection<Blend>> getBlends()
    {
        // Listing needs no arguments, so one shared request instance is sent on every call.
        Future<Object> ask = Patterns.ask(data(), ListBlends.SINGLETON, TIMEOUT);
        return result(ask, LibraryController::fromBlendsListed).deferred;
    }

    @RequestMapping(value = "/blend", method = RequestMethod.POST, consumes = "application/json", produces = "application/json")
    public @ResponseBody DeferredResult<Blend> createBlend(@RequestBody Blend blend)
    {
        Future<Object> ask = Patterns.ask(data(), new CreateBlend(blend), TIMEOUT);
        return result(ask, LibraryController::fromBlendCreated).deferred;
    }

    @RequestMapping(value = "/blend/{key}", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody DeferredResult<Blend> getBlend(@PathVariable String key)
    {
        Future<Object> ask = Patterns.ask(data(), new ReadBlend(key), TIMEOUT);
        return result(ask, LibraryController::fromBlendRead).deferred;
    }

    @RequestMapping(value = "/blend/{key}", method = RequestMethod.PUT, consumes = "application/json", produces = "application/json")
    public @ResponseBody DeferredResult<Blend> updateBlend(@PathVariable String key, @RequestBody Blend blend)
    {
        // The key in the path must match the key in the body, so one URL cannot overwrite another
        // blend. Example: PUT /blend/abc with a body key of xyz gives "abc".equals("xyz") false
        // and a bad request. A body key of null also fails the test.
        if (key.equals(blend.key)) {
            Future<Object> ask = Patterns.ask(data(), new UpdateBlend(blend), TIMEOUT);
            return result(ask, LibraryController::fromBlendUpdated).deferred;
        }
        else {
            // Thrown synchronously, before any actor is asked, so the data actor never sees a
            // mismatched update.
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
    }

    @RequestMapping(value = "/blend/{key}", method = RequestMethod.DELETE)
    public @ResponseBody DeferredResult<String> deleteBlend(@PathVariable String key)
    {
        Future<Object> ask = Patterns.ask(data(), new DeleteBlend(key), TIMEOUT);
        return result(ask, LibraryController::fromBlendDeleted).deferred;
    }

    @RequestMapping(value = "/blend/default/{blend}", method = RequestMethod.POST)
    public @ResponseBody DeferredResult<String> setDefaultBlend(@PathVariable String blend)
    {
        // The path segment is the blend key to mark as default; no request body is read.
        Future<Object> ask = Patterns.ask(data(), new SetDefaultBlend(blend), TIMEOUT);
        return result(ask, LibraryController::fromDefaultBlendSet).deferred;
    }

    @RequestMapping(value = "/tag", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody DeferredResult<Collection<Tag>> getTags()
    {
        Future<Object> ask = Patterns.ask(data(), ListTags.SINGLETON, TIMEOUT);
        return result(ask, LibraryController::fromTagsListed).deferred;
    }

    @RequestMapping(value = "/tag/{key}", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody DeferredResult<Tag> getTag(@PathVariable String key)
    {
        Future<Object> ask = Patterns.ask(data(), new ReadTag(key), TIMEOUT);
        return result(ask, LibraryController::fromTagRead).deferred;
    }

    @RequestMapping(value = "/trackList", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody DeferredResult<Collection<TrackList>> getTrackLists()
    {
        Future<Object> ask = Patterns.ask(data(), ListTrackLists.SINGLETON, TIMEOUT);
        return result(ask, LibraryController::fromTrackListsListed).deferred;
    }

    @RequestMapping(value = "/trackList/{key}", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody DeferredResult<TrackList> readTrackList(@PathVariable String key)
    {
        Future<Object> ask = Patterns.ask(data(), new ReadTrackList(key), TIMEOUT);
        return result(ask, LibraryController::fromTrackListRead).deferred;
    }

    @RequestMapping(value = "/trackList", method = RequestMethod.POST, consumes = "application/json", produces = "application/json")
    public @ResponseBody DeferredResult<TrackList> createTrackList(@RequestBody TrackList trackList)
    {
        Future<Object> ask = Patterns.ask(data(), new CreateTrackList(trackList), TIMEOUT);
        return result(ask, LibraryController::fromTrackListCreated).deferred;
    }

    @RequestMapping(value = "/trackList/{key}", method = RequestMethod.PUT, consumes = "application/json", produces = "application/json")
    public @ResponseBody DeferredResult<TrackList> updateTrackList(@PathVariable String key, @RequestBody TrackList trackList)
    {
        // Same path and body key rule as updateBlend, checked before the data actor is asked.
        if (key.equals(trackList.key)) {
            Future<Object> ask = Patterns.ask(data(), new UpdateTrackList(trackList), TIMEOUT);
            return result(ask, LibraryController::fromTrackListUpdated).deferred;
        }
        else {
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
    }

    @RequestMapping(value = "/trackList/{key}", method = RequestMethod.DELETE)
    public @ResponseBody DeferredResult<String> deleteTrackList(@PathVariable String key)
    {
        Future<Object> ask = Patterns.ask(data(), new DeleteTrackList(key), TIMEOUT);
        return result(ask, LibraryController::fromTrackListDeleted).deferred;
    }

    @RequestMapping(value = "/trackList/{key}/{track}", method = RequestMethod.POST, produces = "application/json")
    public @ResponseBody DeferredResult<TrackAdded> addTrack(@PathVariable String key, @PathVariable String track)
    {
        // Both path segments travel in the message, the list key first and the track second;
        // removeTrack uses the same order.
        Future<Object> ask = Patterns.ask(data(), new AddTrack(key, track), TIMEOUT);
        return result(ask, LibraryController::fromTrackAdded).deferred;
    }

    @RequestMapping(value = "/trackList/{key}/{track}", method = RequestMethod.DELETE, produces = "application/json")
    public @ResponseBody DeferredResult<TrackRemoved> removeTrack(@PathVariable String key, @PathVariable String track)
    {
        Future<Object> ask = Patterns.ask(data(), new RemoveTrack(key, track), TIMEOUT);
        return result(ask, LibraryController::fromTrackRemoved).deferred;
    }

    /**
     * Looks the actor up on every call instead of caching it, so a data actor registered or
     * replaced after startup is found. A missing entry becomes an unavailable error instead of an
     * ask to null.
     */
    private ActorRef data() throws HttpExceptions.UnavailableException
    {
        ActorRef data = this.actors.get("fluo.box.data.path");
        if (data != null) {
            return data;
        }
        else {
            throw HttpExceptions.UnavailableException.SINGLETON;
        }
    }

    /**
     * Same lookup as data(), but keyed on the library actor's path, which only the metadata
     * handler uses.
     */
    private ActorRef library() throws HttpExceptions.UnavailableException
    {
        ActorRef library = this.actors.get("fluo.box.library.path");
        if (library != null) {
            return library;
        }
        else {
            throw HttpExceptions.UnavailableException.SINGLETON;
        }
    }

    /**
     * Shared by every handler, so each response is built with the same dispatcher and logger and
     * differs only in the mapper.
     */
    private <T> DataResult<T> result(Future<Object> future, Function<Object, T> mapper)
    {
        return new DataResult<>(future, mapper, this.dispatcher, LOGGER);
    }

    /**
     * The cast assumes the library actor answers ReadMetadata with MetadataRead. Null metadata
     * means the uri was not found, so the caller gets not-found.
     */
    private static TrackMetadata fromMetadataRead(Object read)
    {
        TrackMetadata metadata = ((MetadataRead) read).metadata;
        if (metadata != null) {
            return metadata;
        }
        else {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
    }

    /**
     * The list mappers have no null check; the collection from the reply is returned as it stands,
     * empty or not.
     */
    private static Collection<Blend> fromBlendsListed(Object listed)
    {
        return ((BlendsListed) listed).blends;
    }

    /**
     * For creation a null result becomes bad request rather than not-found, because there was
     * nothing to look up; fromTrackListCreated follows the same rule.
     */
    private static Blend fromBlendCreated(Object created)
    {
        Blend blend = ((BlendCreated) created).blend;
        if (blend != null) {
            return blend;
        }
        else {
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
    }

    /**
     * A null blend in the reply is read as an unknown key, so the caller gets not-found; the read
     * and update mappers for tags and track lists do the same.
     */
    private static Blend fromBlendRead(Object read)
    {
        Blend blend = ((BlendRead) read).blend;
        if (blend != null) {
            return blend;
        }
        else {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
    }

    private static Blend fromBlendUpdated(Object updated)
    {
        Blend blend = ((BlendUpdated) updated).blend;
        if (blend != null) {
            return blend;
        }
        else {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
    }

    /**
     * The reply echoes the deleted key. Null becomes bad request rather than not-found, which
     * differs from the read mappers; fromTrackListDeleted does the same.
     */
    private static String fromBlendDeleted(Object deleted)
    {
        String key = ((BlendDeleted) deleted).key;
        if (key != null) {
            return key;
        }
        else {
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
    }

    /**
     * A null key here means no blend matched the requested default, so it maps to not-found.
     */
    private static String fromDefaultBlendSet(Object set)
    {
        String key = ((DefaultBlendSet) set).key;
        if (key != null) {
            return key;
        }
        else {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
    }

    private static Collection<Tag> fromTagsListed(Object listed)
    {
        return ((TagsListed) listed).tags;
    }

    private static Tag fromTagRead(Object read)
    {
        Tag tag = ((TagRead) read).tag;
        if (tag != null) {
            return tag;
        }
        else {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
    }

    /**
     * Returns the reply's collection unchecked, like the blend and tag listings.
     */
    private static Collection<TrackList> fromTrackListsListed(Object listed)
    {
        return ((TrackListsListed) listed).trackLists;
    }

    private static TrackList fromTrackListRead(Object read)
    {
        TrackList trackList = ((TrackListRead) read).trackList;
        if (trackList != null) {
            return trackList;
        }
        else {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
    }

    /**
     * Same rule as fromBlendCreated: a null track list in the reply becomes bad request.
     */
    private static TrackList fromTrackListCreated(Object created)
    {
        TrackList trackList = ((TrackListCreated) created).trackList;
        if (trackList != null) {
            return trackList;
        }
        else {
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
    }

    private static TrackList fromTrackListUpdated(Object updated)
    {
        TrackList trackList = ((TrackListUpdated) updated).trackList;
        if (trackList != null) {
            return trackList;
        }
        else {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
    }

    /**
     * Same rule as fromBlendDeleted: a null echoed key becomes bad request.
     */
    private static String fromTrackListDeleted(Object deleted)
    {
        String key = ((TrackListDeleted) deleted).key;
        if (key != null) {
            return key;
        }
        else {
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
    }

    /**
     * Unlike the other mappers, this one returns the whole reply message, not just a field, so the
     * response body carries everything TrackAdded holds. A null trackList is the only test and
     * means the list was not found.
     */
    private static TrackAdded fromTrackAdded(Object added)
    {
        TrackAdded trackAdded = ((TrackAdded) added);
        if (trackAdded.trackList != null) {
            return trackAdded;
        }
        else {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
    }

    /**
     * Mirrors fromTrackAdded: the whole TrackRemoved reply is returned, and a null trackList maps
     * to not-found.
     */
    private static TrackRemoved fromTrackRemoved(Object removed)
    {
        TrackRemoved trackRemoved = ((TrackRemoved) removed);
        if (trackRemoved.trackList != null) {
            return trackRemoved;
        }
        else {
            throw HttpExceptions.NotFoundException.SINGLETON;
        }
    }
}
