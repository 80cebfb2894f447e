/*
 * Serves a management HTTP API under /api/manage by turning most requests into an Akka ask to one
 * of two actors, which it looks up by key in an ActorMap on every call. A handler builds a
 * message, asks with a 30-second timeout, and passes the Future plus a static reply mapper to
 * result(). result() wraps them in a DataResult bound to the injected dispatcher and logger, and
 * the handler returns that DataResult's DeferredResult for Spring to complete later. setActors
 * must run before any handler that reaches data() or managerAdapter(), or the lookup dereferences
 * null. Each mapper casts the reply to one expected type and throws a shared HttpExceptions
 * instance when a field is null or a success flag is false.
 */
package com.belnovik.fluo.box.manage;

import akka.actor.ActorRef;
import akka.pattern.Patterns;

import com.belnovik.actor.ActorMap;
import com.belnovik.fluo.box.FluoBox;
import com.belnovik.fluo.box.actor.ManagerAdapter;
import com.belnovik.fluo.box.spring.DataResult;
import com.belnovik.fluo.box.spring.HttpExceptions;
import com.belnovik.fluo.box.util.Constants;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.async.DeferredResult;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Spring controller bean; both collaborators arrive through setters rather than the constructor,
 * so the bean exists before they are available.
 */
@SuppressWarnings("squid:S1192")
@Controller
@RequestMapping("/api/manage")
public class ManageController implements FluoBox.Manage {

    /**
     * Handed to every DataResult built by result(), so all handlers share this one logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ManageController.class);

    /**
     * Milliseconds, since the long overload of Patterns.ask takes a millisecond timeout; if no
     * reply arrives within 30 s the Future fails with an AskTimeoutException instead of
     * completing.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Execution context given to every DataResult, on which the asked Future's outcome is
     * processed.
     */
    private ExecutionContext dispatcher;

    /**
     * Queried by string key on each request and never cached here, so an actor registered after
     * startup becomes reachable without touching this bean.
     */
    private ActorMap actors;

    public void setActors(ActorMap actors) {
        this.actors = actors;
    }

    public void setDispatcher(ExecutionContext ec) {
        dispatcher = ec;
    }

    @RequestMapping(value = "/status", method = RequestMethod.GET)
    @ResponseBody
    public String status() {
        // Evaluated only when the JVM runs with assertions enabled; otherwise the endpoint returns
        // "OK" without consulting the actor map. With assertions on, a missing data actor surfaces
        // as the UnavailableException from data(), because data() never returns null.
        assert data() != null;
        return "OK";
    }

    @RequestMapping(value = "/settings", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<FluoBox.Manage.Settings> readSettings() {
        // The data actor is expected to answer with a SettingsRead; fromSettingsRead unwraps its
        // settings.
        Future<Object> ask = Patterns.ask(data(), FluoBox.Manage.ReadSettings.SINGLETON, TIMEOUT);
        return result(ask, ManageController::fromSettingsRead).deferred;
    }

    @RequestMapping(value = "/settings/crossfade", method = RequestMethod.PUT, consumes =
            {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<FluoBox.Manage.CrossfadeOptions> updateCrossfadeOptions(
            @RequestBody FluoBox.Manage.CrossfadeOptions options
    ) {
        // The request body is wrapped in an update message, and the reply's options, not the
        // submitted ones, are sent back.
        Future<Object> ask = Patterns.ask(data(), new FluoBox.Manage.UpdateCrossfadeOptions(options), TIMEOUT);
        return result(ask, ManageController::fromCrossfadeOptionsUpdated).deferred;
    }

    @RequestMapping(value = "/settings/automation", method = RequestMethod.PUT)
    @ResponseBody
    public DeferredResult<Boolean> setAutomation(@RequestParam boolean disable) {
        // The query flag is inverted into the "on" value the message carries: ?disable=true sends
        // SetAutomation(false), and the response echoes AutomationSet.on, so the client receives
        // false. A request without the parameter is rejected by Spring, since it has no default.
        Future<Object> ask = Patterns.ask(data(), new FluoBox.Manage.SetAutomation(!disable), TIMEOUT);
        return result(ask, ManageController::fromAutomationSet).deferred;
    }

    @RequestMapping(value = "/settings/repeat", method = RequestMethod.PUT, consumes =
            {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<FluoBox.Manage.RepeatOptions> updateRepeatOptions(
            @RequestBody FluoBox.Manage.RepeatOptions options
    ) {
        // Same wrap-and-echo pattern as the crossfade update, with a RepeatOptionsUpdated reply.
        Future<Object> ask = Patterns.ask(data(), new FluoBox.Manage.UpdateRepeatOptions(options), TIMEOUT);
        return result(ask, ManageController::fromRepeatOptionsUpdated).deferred;
    }

    @RequestMapping(value = "/settings/sync", method = RequestMethod.PUT, consumes =
            {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<FluoBox.Manage.SyncOptions> updateSyncOptions(
            @RequestBody FluoBox.Manage.SyncOptions options
    ) {
        // Same pattern; the reply must be a SyncOptionsUpdated.
        Future<Object> ask = Patterns.ask(data(), new FluoBox.Manage.UpdateSyncOptions(options), TIMEOUT);
        return result(ask, ManageController::fromSyncOptionsUpdated).deferred;
    }

    @RequestMapping(value = "/settings/storage", method = RequestMethod.PUT, consumes =
            {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<FluoBox.Manage.StorageOptions> updateStorageOptions(
            @RequestBody FluoBox.Manage.StorageOptions options
    ) {
        // Same pattern; the reply must be a StorageOptionsUpdated.
        Future<Object> ask = Patterns.ask(data(), new FluoBox.Manage.UpdateStorageOptions(options), TIMEOUT);
        return result(ask, ManageController::fromStorageOptionsUpdated).deferred;
    }

    @RequestMapping(value = "/settings/network", method = RequestMethod.PUT, consumes =
            {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<FluoBox.Manage.NetworkOptions> updateNetworkOptions(
            @RequestBody FluoBox.Manage.NetworkOptions options
    ) {
        // Same pattern; the reply must be a NetworkOptionsUpdated.
        Future<Object> ask = Patterns.ask(data(), new FluoBox.Manage.UpdateNetworkOptions(options), TIMEOUT);
        return result(ask, ManageController::fromNetworkOptionsUpdated).deferred;
    }

    @RequestMapping(value = "/settings/timezone", method = RequestMethod.PUT, consumes =
            {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<String> updateTimezone(
            @RequestBody FluoBox.Manage.UpdateTimezone update
    ) {
        // Unlike the other updates, the body is deserialized directly into the message type and
        // forwarded unchanged. Only the timezone string from the TimezoneUpdated reply is
        // returned.
        Future<Object> ask = Patterns.ask(data(), update, TIMEOUT);
        return result(ask, ManageController::fromTimezoneUpdated).deferred;
    }

    @RequestMapping(value = "/settings/reset", method = RequestMethod.POST, produces =
            {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<FluoBox.Manage.Settings> resetSettings() {
        Future<Object> ask = Patterns.ask(data(), FluoBox.Manage.ResetSettings.SINGLETON, TIMEOUT);
        // The reset expects a SettingsUpdated reply, not a SettingsRead, so it needs a different
        // mapper from readSettings even though both return Settings.
        return result(ask, ManageController::fromSettingsUpdated).deferred;
    }

    @RequestMapping(value = "/auth/login", method = RequestMethod.POST)
    @ResponseBody
    public void login() {

    }

    @RequestMapping(value = "/auth/reset", method = RequestMethod.PUT, consumes =
            {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<FluoBox.Manage.Credentials> updateCredentials(
            @RequestBody FluoBox.Manage.Credentials credentials
    ) {
        // The reply must be a CredentialsUpdated, whose credentials become the response body.
        Future<Object> ask = Patterns.ask(data(), new FluoBox.Manage.UpdateCredentials(credentials), TIMEOUT);
        return result(ask, ManageController::fromCredentialsUpdated).deferred;
    }

    @RequestMapping(value = "/profile", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<FluoBox.Manage.Profile> readProfile() {
        Future<Object> ask = Patterns.ask(data(), FluoBox.Manage.ReadProfile.SINGLETON, TIMEOUT);
        return result(ask, ManageController::fromProfileRead).deferred;
    }

    @RequestMapping(value = "/sync/start", method = RequestMethod.POST, produces =
            {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<String> startSync() {
        // The reply's success flag decides the outcome: true yields the body "ok", false yields a
        // BadRequestException.
        Future<Object> ask = Patterns.ask(data(), FluoBox.Manage.StartSync.SINGLETON, TIMEOUT);
        return result(ask, ManageController::fromSyncStarted).deferred;
    }

    @RequestMapping(value = "/sync/stop", method = RequestMethod.POST, produces =
            {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<String> stopSync() {
        // Mirrors startSync with a SyncStopped reply.
        Future<Object> ask = Patterns.ask(data(), FluoBox.Manage.StopSync.SINGLETON, TIMEOUT);
        return result(ask, ManageController::fromSyncStopped).deferred;
    }

    @RequestMapping(value = "/sync/state", method = RequestMethod.GET, produces =
            {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<FluoBox.Manage.SyncState> readSyncState() {
        // The SyncStateRead reply's status field becomes the body.
        Future<Object> ask = Patterns.ask(data(), FluoBox.Manage.ReadSyncState.SINGLETON, TIMEOUT);
        return result(ask, ManageController::fromSyncStateRead).deferred;
    }

    @RequestMapping(value = "/sync/state/media", method = RequestMethod.GET, produces =
            {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<FluoBox.Sync.MediaSyncState> readMediaSyncState() {
        // The message comes from FluoBox.Sync rather than FluoBox.Manage, but it still goes to the
        // data actor; the reply must be a MediaSyncStateRead.
        Future<Object> ask = Patterns.ask(data(), FluoBox.Sync.ReadMediaSyncState.SINGLETON, TIMEOUT);
        return result(ask, ManageController::fromMediaSyncRead).deferred;
    }

    @RequestMapping(value = "/license", method = RequestMethod.GET, produces =
            {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<FluoBox.Manage.BoxLicense> readLicense() {
        // A license-less reply becomes a 404-style NotFoundException in fromBoxLicenseRead.
        Future<Object> ask = Patterns.ask(data(), FluoBox.Manage.ReadBoxLicense.SINGLETON, TIMEOUT);
        return result(ask, ManageController::fromBoxLicenseRead).deferred;
    }


    @RequestMapping(value = "/activate", method = RequestMethod.POST, produces =
            {MediaType.APPLICATION_JSON_VALUE}, consumes = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<FluoBox.Manage.Activation> activate(@RequestBody FluoBox.Manage.Activation activation) {
        // Activation goes to the manager adapter actor, not the data actor. A null activation in
        // the reply is turned into BadRequestException.
        Future<Object> ask = Patterns.ask(
                managerAdapter(),
                new FluoBox.Manage.Activate(activation),
                TIMEOUT
        );
        return result(ask, ManageController::fromActivated).deferred;
    }

    @RequestMapping(value = "/presetChannel", method = RequestMethod.GET, produces =
            {MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public DeferredResult<List<FluoBoxManage.Control.Level>> listPresetChannels() {
        // Also answered by the manager adapter; a reply carrying a non-null failure becomes
        // InternalServerError rather than a partial list.
        Future<Object> ask = Patterns.ask(managerAdapter(), ManagerAdapter.ListPresetChannels.SINGLETON, TIMEOUT);
        return result(ask, ManageController::fromPresetStationsListed).deferred;
    }

    @RequestMapping(value = "/presetChannel/{level}/clone", method = RequestMethod.GET, produces =
            MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<FluoBox.Manage.PresetCloned> clone(@PathVariable String level) {
        // The path segment is passed as-is into ClonePreset. The whole PresetCloned reply is the
        // body when it names a channel; otherwise NotFoundException is thrown.
        Future<Object> ask = Patterns.ask(managerAdapter(), new FluoBox.Manage.ClonePreset(level), TIMEOUT);
        return result(ask, ManageController::fromPresetCloned).deferred;
    }

    @RequestMapping(value = "/presetChannel/cloned", method = RequestMethod.GET, produces =
            MediaType.TEXT_PLAIN_VALUE)
    @ResponseBody
    public DeferredResult<String> readCloned() {
        // Unlike clone, this read goes to the data actor. The bare channel string is returned as
        // text/plain.
        Future<Object> ask = Patterns.ask(
                data(),
                FluoBox.Manage.ReadClonedPreset.SINGLETON,
                TIMEOUT
        );
        return result(ask, ManageController::fromClonedPresetRead).deferred;
    }

    @RequestMapping(value = "/radio/switch", method = RequestMethod.POST, produces =
            MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<FluoBox.Manage.RadioStatus> switchRadio() throws IOException {
        // Shares fromRadioStatusRead with readRadioStatus, so the switch must also be answered
        // with a RadioStatusRead; a null status yields UnavailableException.
        Future<Object> ask = Patterns.ask(data(), FluoBox.Manage.SwitchRadio.SINGLETON, TIMEOUT);
        return result(ask, ManageController::fromRadioStatusRead).deferred;
    }

    @RequestMapping(value = "/radio/status", method = RequestMethod.GET, produces =
            MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<FluoBox.Manage.RadioStatus> readRadioStatus() throws IOException {
        // Same mapper as switchRadio; a reply without a status is reported as unavailable, not as
        // not found.
        Future<Object> ask = Patterns.ask(data(), FluoBox.Manage.ReadRadioStatus.SINGLETON, TIMEOUT);
        return result(ask, ManageController::fromRadioStatusRead).deferred;
    }

    @RequestMapping(value = "/version", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public FluoBox.Manage.Version readVersion() throws IOException {
        // Answered synchronously from a constant, with no actor involved, so it works even when
        // the actor map is empty.
        return Constants.APP_VERSION;
    }

    @RequestMapping(value = "/latestVersion", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public DeferredResult<FluoBox.Manage.LatestVersionRead> readLatestVersion() throws IOException {
        // Unlike most mappers, fromLatestVersionRead returns the whole reply object, provided its
        // version is non-null.
        Future<Object> ask = Patterns.ask(data(), FluoBox.Manage.ReadLatestVersion.SINGLETON, TIMEOUT);
        return result(ask, ManageController::fromLatestVersionRead).deferred;
    }

    // -- private helpers ----------------------------------------------------

    private ActorRef data() throws HttpExceptions.UnavailableException {
        // The key is looked up on each call. Throwing here happens before any ask is made, so no
        // Future or DeferredResult is created, and the exception propagates straight out of the
        // handler.
        ActorRef data = actors.get("fluo.box.data.path");
        if (data == null) {
            throw HttpExceptions.UnavailableException.SINGLETON;
        }
        return data;
    }

    private ActorRef managerAdapter() throws HttpExceptions.UnavailableException {
        // Same lookup-or-throw rule as data(), for the actor behind activation and preset-channel
        // requests.
        ActorRef managerAdapter = actors.get("fluo.box.manager.adapter.path");
        if (managerAdapter == null) {
            throw HttpExceptions.UnavailableException.SINGLETON;
        }
        return managerAdapter;
    }

    private <T> DataResult<T> result(Future<Object> future, Function<Object, T> mapper) {
        // Binds the Future, its mapper, the shared dispatcher and the logger into one DataResult;
        // handlers then read its deferred field as their return value.
        return new DataResult<>(future, mapper, dispatcher, LOGGER);
    }

    private static FluoBox.Manage.Settings fromSettingsRead(Object read) {
        // Like every mapper below, it assumes the success value has exactly this type. Any other
        // reply makes the cast throw ClassCastException wherever DataResult applies the mapper.
        return ((FluoBox.Manage.SettingsRead) read).settings;
    }

    private static FluoBox.Manage.CrossfadeOptions fromCrossfadeOptionsUpdated(Object updated) {
        return ((FluoBox.Manage.CrossfadeOptionsUpdated) updated).options;
    }

    private static FluoBox.Manage.RepeatOptions fromRepeatOptionsUpdated(Object updated) {
        return ((FluoBox.Manage.RepeatOptionsUpdated) updated).options;
    }

    private static FluoBox.Manage.SyncOptions fromSyncOptionsUpdated(Object updated) {
        return ((FluoBox.Manage.SyncOptionsUpdated) updated).options;
    }

    private static FluoBox.Manage.Credentials fromCredentialsUpdated(Object updated) {
        return ((FluoBox.Manage.CredentialsUpdated) updated).credentials;
    }

    private static FluoBox.Manage.StorageOptions fromStorageOptionsUpdated(Object updated) {
        return ((FluoBox.Manage.StorageOptionsUpdated) updated).options;
    }

    private static FluoBox.Manage.NetworkOptions fromNetworkOptionsUpdated(Object updated) {
        return ((FluoBox.Manage.NetworkOptionsUpdated) updated).options;
    }

    private static String fromTimezoneUpdated(Object updated) {
        return ((FluoBox.Manage.TimezoneUpdated) updated).timezone;
    }

    private static FluoBox.Manage.Settings fromSettingsUpdated(Object updated) {
        return ((FluoBox.Manage.SettingsUpdated) updated).settings;
    }

    private static boolean fromAutomationSet(Object set) {
        return ((FluoBox.Manage.AutomationSet) set).on;
    }

    private static FluoBox.Manage.Profile fromProfileRead(Object read) {
        return ((FluoBox.Manage.ProfileRead) read).profile;
    }

    private static String fromSyncStarted(Object started) {
        // The success flag is the only field consulted. A failed start carries no detail to the
        // client beyond the BadRequestException.
        if (((FluoBox.Manage.SyncStarted) started).success) {
            return "ok";
        } else {
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
    }

    private static String fromSyncStopped(Object stopped) {
        // Identical rule to fromSyncStarted, applied to SyncStopped.
        if (((FluoBox.Manage.SyncStopped) stopped).success) {
            return "ok";
        } else {
            throw HttpExceptions.BadRequestException.SINGLETON;
        }
    }

    private static FluoBox.Manage.SyncState fromSyncStateRead(Object read) {
        return ((FluoBox.Manage.SyncStateRead) read).status;
    }

    private static FluoBox.Sync.MediaSyncState fromMediaSyncRead(Object read) {
        return ((FluoBox.Sync.MediaSyncStateRead) read).state;
    }

    private static FluoBox.Manage.Activation fromActivated(Object activated) {
        // A null activation is the rejection signal, which is mapped to BadRequestException.
        FluoBox.Manage.Activation activation =  ((FluoBox.Manage.Activated) activated).activation;
        if (activation == null) {
            throw HttpExceptions.BadRequestException.SINGLETON;
        } else {
            return activation;
        }
    }

    private static List<FluoBoxManage.Control.Level> fromPresetStationsListed(Object reply) {
        ManagerAdapter.PresetChannelsListed listed = (ManagerAdapter.PresetChannelsListed) reply;
        // The failure field takes precedence: when it is set, levels is never returned, even if it
        // is non-null.
        if (listed.failure != null) {
            throw HttpExceptions.InternalServerError.SINGLETON;
        } else {
            return listed.levels;
        }
    }

    private static FluoBox.Manage.PresetCloned fromPresetCloned(Object reply) {
        FluoBox.Manage.PresetCloned cloned = (FluoBox.Manage.PresetCloned) reply;
        // A null channel means nothing was cloned, so NotFoundException is thrown. Otherwise the
        // reply object itself is the body.
        if (cloned.channel == null) {
            throw HttpExceptions.NotFoundException.SINGLETON;
        } else {
            return cloned;
        }
    }

    private static String fromClonedPresetRead(Object reply) {
        FluoBox.Manage.ClonedPresetRead read = (FluoBox.Manage.ClonedPresetRead) reply;
        // A null channel means no cloned preset is stored; it becomes NotFoundException rather
        // than an empty text body.
        if (read.channel == null) {
            throw HttpExceptions.NotFoundException.SINGLETON;
        } else {
            return read.channel;
        }
    }

    private static FluoBox.Manage.BoxLicense fromBoxLicenseRead(Object reply) {
        FluoBox.Manage.BoxLicenseRead read = (FluoBox.Manage.BoxLicenseRead) reply;
        // A missing license is reported as not found rather than as a server error.
        if (read.license == null) {
            throw HttpExceptions.NotFoundException.SINGLETON;
        } else {
            return read.license;
        }
    }

    private static FluoBox.Manage.RadioStatus fromRadioStatusRead(Object reply) {
        FluoBox.Manage.RadioStatusRead read = (FluoBox.Manage.RadioStatusRead) reply;
        // A null status is treated as the radio being unreachable, hence UnavailableException
        // rather than NotFoundException.
        if (read.status == null) {
            throw HttpExceptions.UnavailableException.SINGLETON;
        } else {
            return read.status;
        }
    }

    private static FluoBox.Manage.LatestVersionRead fromLatestVersionRead(Object reply) {
        FluoBox.Manage.LatestVersionRead read = (FluoBox.Manage.LatestVersionRead) reply;
        // Only the version field is checked. The reply is returned whole, so any other fields it
        // carries reach the client.
        if (read.version == null) {
            throw HttpExceptions.NotFoundException.SINGLETON;
        } else {
            return read;
        }
    }
}
