package almerix.lib.streamfinder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import almerix.lib.streamfinder.internal.DiscoveryClient;
import almerix.lib.streamfinder.internal.SourceJson;
import almerix.lib.streamfinder.internal.StreamJson;
import almerix.lib.streamfinder.internal.Utils;
import almerix.utility.JacksonConfig;
import almerix.utility.JacksonConfigFormat;

import play.libs.ws.WSClient;
import play.libs.ws.WSResponse;

/**
 * The Discoverer class implements the Discover API.
 */
public class Discoverer {
  /**
   * Schemes that discovery results are restricted to.
   */
  final List<String> allowedProtocols = new ArrayList<>();

  /*
   * Connections to exclude from the query
   */
  final List<String> exclusions = new ArrayList<>();

  /*
   * Client for sending discovery requests to the server.
   */
  final DiscoveryClient discoveryClient;

  /*
   * Flag that records whether this discoverer is in a 'logged in' state - i.e.
   * the previously known authentication is still valid.
   */
  final AtomicBoolean isLoggedIn;

  /**
   * A list of listeners that are executed when a connection, disconnection,
   * error is encountered during discovery, or request responses received.
   */
  final List<Consumer<String>> connectListeners;
  /**
   * Copy-on-write lists let listeners be added while an emit loop is iterating over them.
   */
  final List<Consumer<String>> disconnectListeners;
  final List<Consumer<List<Source>>> updateListeners;
  final List<Consumer<Throwable>> errorListeners;

  /**
   * The optional scope for this discoverer.
   */
  final String scope;

  /**
   * Has this discoverer started?
   */
  boolean started;

  /**
   * A reference to the last sent request for sources.
   */
  CompletionStage<Set<Source>> lastRequest;

  /**
   * Set of the most recently received sources.
   */
  Set<Source> currentSources;

  /**
   * How long to wait before retrying discovery when an error is encountered.
   */
  long discoverRetryMs;

  /**
   * Construct a new discoverer, using the given object containing all necessary credentials.
   * The credentials are as follows:
   * {@code discoveryUrl} The URL unique to your virtual datafront cluster (e.g. <tt>https://datafront.example/</tt>).
   * {@code username} A user in your datafront config.json (see "users" in the config.json documentation for details).
   * {@code password} The user's password for the config.json. Note, these values are sent in plaintext.
   * Use https to communicate with the datafront.
   *
   * @param config the StreamfinderConfig containing user credentials for your datafront.
   * @param httpClient Play http client used by discoverer instances.
   * @param sessionFactory Factory that creates sessions tied to this discoverer.
   */
  @AssistedInject
  public Discoverer(@Assisted StreamfinderConfig config, @Named("SF_HTTP_CLIENT") WSClient httpClient,
                    SessionFactory sessionFactory) {
    this(config, httpClient, sessionFactory, null);
  }

  /**
   * Construct a new discoverer scoped to the given scope value, using the given object containing all necessary credentials.
   * The credentials are as follows:
   * {@code discoveryUrl} The URL unique to your virtual datafront cluster (e.g. <tt>https://datafront.example/</tt>).
   * {@code username} A user in your datafront config.json (see "users" in the config.json documentation for details).
   * {@code password} The user's password for the config.json. Note, these values are sent in plaintext.
   * Use https to communicate with the datafront.
   *
   * @param config the StreamfinderConfig containing user credentials for your datafront.
   * @param scope (optional) scoping string for the discoverer.
   * @param httpClient Play http client used by discoverer instances.
   * @param sessionFactory Factory that creates sessions tied to this discoverer.
   */
  @AssistedInject
  public Discoverer(@Assisted StreamfinderConfig config, @Named("SF_HTTP_CLIENT") WSClient httpClient,
                    SessionFactory sessionFactory, @Assisted("scope") String scope) {
    discoveryClient = new DiscoveryClient(
            config.getUsername(), config.getPassword(), config.getDiscoveryUri(), httpClient, sessionFactory);
    connectListeners = new CopyOnWriteArrayList<>();
    disconnectListeners = new CopyOnWriteArrayList<>();
    errorListeners = new CopyOnWriteArrayList<>();
    updateListeners = new CopyOnWriteArrayList<>();
    // Starting logged out means the first authenticated token fires the connect listeners.
    isLoggedIn = new AtomicBoolean(false);
    lastRequest = null;
    currentSources = new HashSet<>();
    started = false;
    // How long to wait before retrying discovery when an error is encountered.
    discoverRetryMs = config.getDiscoverRetryMs();

    // When discover-by-scope is off, the scope argument is dropped and requests never carry a
    // scope field.
    if (config.isDiscoverByScope()) {
      this.scope = scope;
    } else {
      this.scope = null;
    }
  }

  /**
   * Used for backwards compatibility.
   */
  @AssistedInject
  public Discoverer(@Assisted("username") String username, @Assisted("password") String password,
                    @Assisted("discoveryUrl") String streamfinderUrl, @Assisted("pollRateS") long pollRateS,
                    @Named("SF_HTTP_CLIENT") WSClient httpClient, SessionFactory sessionFactory) {
    // The poll rate is accepted but ignored; discovery loops on each response rather than on a
    // timer.
    this(new StreamfinderConfig(username, password, streamfinderUrl, ""), httpClient, sessionFactory, null);
  }

  /**
   * Used for backwards compatibility.
   */
  @AssistedInject
  public Discoverer(@Assisted("username") String username, @Assisted("password") String password,
                    @Assisted("discoveryUrl") String streamfinderUrl, @Assisted("scope") String scope,
                    @Assisted("pollRateS") long pollRateS, @Named("SF_HTTP_CLIENT") WSClient httpClient, SessionFactory sessionFactory) {
    this(new StreamfinderConfig(username, password, streamfinderUrl, ""), httpClient, sessionFactory, scope);
  }

  /**
   * Used for backwards compatibility.
   */
  @AssistedInject
  public Discoverer(@Assisted("username") String username, @Assisted("password") String password,
                    @Assisted("discoveryUrl") String streamfinderUrl, @Named("SF_HTTP_CLIENT") WSClient httpClient,
                    SessionFactory sessionFactory) {
    this(username, password, streamfinderUrl, 0, httpClient, sessionFactory);
  }

  /**
   * Used for backwards compatibility.
   */
  @AssistedInject
  public Discoverer(@Assisted("username") String username, @Assisted("password") String password,
                    @Assisted("discoveryUrl") String streamfinderUrl, @Assisted("scope") String scope,
                    @Named("SF_HTTP_CLIENT") WSClient httpClient, SessionFactory sessionFactory) {
    this(username, password, streamfinderUrl, scope, 0, httpClient, sessionFactory);
  }

  /**
   * Used for backwards compatibility.
   */
  @AssistedInject
  public Discoverer(@Assisted String configFile, @Named("SF_HTTP_CLIENT") WSClient httpClient,
                    SessionFactory sessionFactory) {
    this(config(configFile), httpClient, sessionFactory, null);
  }

  /**
   * Add a callback for when this Discoverer (re)connects to the streamfinder service.
   * Note that this method might be called more than once if the connection is dropped
   * and re-established.
   *
   * @param handler a handler function to be called when the Discoverer connects.
   * @return this Discoverer
   */
  public Discoverer onConnected(Consumer<String> handler) {
    if (handler == null) {
      throw new IllegalArgumentException("Handler cannot be null");
    }
    connectListeners.add(handler);
    return this;
  }

  /**
   * Add a callback for when this Discoverer disconnects from the streamfinder service.
   *
   * @param handler a handler function to be called when the Discoverer disconnects.
   * @return this Discoverer
   */
  public Discoverer onDisconnected(Consumer<String> handler) {
    if (handler == null) {
      throw new IllegalArgumentException("Handler cannot be null");
    }
    disconnectListeners.add(handler);
    return this;
  }

  /**
   * Add a callback for error's during the discovery process.
   *
   * @param handler the handler
   * @return this Discoverer
   */
  public Discoverer onError(Consumer<Throwable> handler) {
    if (handler == null) {
      throw new IllegalArgumentException("Handler cannot be null");
    }
    errorListeners.add(handler);
    return this;
  }

  /**
   * Add a callback for when the discover results are udpated on the streamfinder server.
   *
   * @param handler the handler
   * @return this Discoverer
   */
  public Discoverer onUpdate(Consumer<List<Source>> handler) {
    if (handler == null) {
      throw new IllegalArgumentException("Handler cannot be null");
    }
    updateListeners.add(handler);
    return this;
  }

  public synchronized boolean isStarted() {
    return started;
  }

  /**
   * Start the discoverer by performing an initial set of advertisements and discoveries.
   * This method MUST be called at least once before receiving discoveries.
   * Listeners that have been added before calling this method will still be invoked
   * afterwards.
   *
   * Not calling it will cause to never discover anything.
   *
   * If the Discoverer error's during this process, a discovery will be attempted after
   * a configurable period of time.
   */
  public synchronized void start() {
    // Make sure that the update event will fire when there are no sources.
    emitUpdate(currentSources);
    if (isStarted()) {
      // If it's already started return immediately
      return;
    }
    started = true;
    doRequest();
  }

  /**
   * Shut down this Discoverer. Any ongoing discover requests will be stopped.
   */
  public synchronized void shutdown() {
    // Clearing lastRequest makes the in-flight loop see itself as stale, so it stops without
    // rescheduling.
    lastRequest = null;
    started = false;
  }

  /**
   * Cause an immediate discovery to occur. This method will also cause
   * any active advertisements to be sent to the server again.
   * <p>
   * It will have no effect if the Discoverer has been shutdown.
   *
   * @return a CompletionStage that is completed when the request is finished.
   */
  CompletionStage<Void> update() {
    if (isStarted()) {
      return doRequest();
    } else {
      // Return a completed future with no side effects
      return CompletableFuture.completedFuture(null);
    }
  }

  /**
   * Initiate a request to the discover service, iteratively handling errors and re-logins when needed
   */
  synchronized CompletionStage<Void> doRequest() {
    // A failed login becomes a null token instead of a failed stage, so monitorAuthentication and
    // doQuery still run and the login is retried on the next loop.
    CompletionStage<Set<Source>> request =
        discoveryClient.doLogin()
            // Errors should not halt execution.
            .exceptionally(this::handleNetworkError)
            // Handle an invalid authentication specially
            .thenApply(this::monitorAuthentication)
            // Make the actual request
            .thenCompose(this::doQuery);

    // Replacing lastRequest marks any older in-flight request as stale; its results are dropped
    // and it does not loop.
    lastRequest = request;
    return request
        // Only use the results if the request has not been replaced with a newer one.
        .thenAccept(src -> setSourceIfLatest(request, src))
        .whenComplete((nil, err) -> {
          // Errors should be logged but not stop the streams from looping
          if (err != null) {
            handleNetworkError(err);
            try {
              Thread.sleep(discoverRetryMs);
            } catch (Exception e) {
              // Ignore interruptions and keep looping.
            }
          }
          // Do a repeated request if the sources were not reset.
          // If lastRequest is null, then the discoverer has been shut down.
          loopIfLatest(request);
        });
  }

  /**
   * Repeat a discovery request if a new one has not been sent.
   */
  synchronized void loopIfLatest(CompletionStage<Set<Source>> request) {
    // Compared by identity; only the request that is still current may reschedule.
    if (request == lastRequest) {
      doRequest();
    }
  }

  public synchronized List<Source> getSources() {
    return new ArrayList<>(currentSources);
  }

  /**
   * Convert a network request error into a null value that gets propagated
   * to the rest of the execution.
   */
  <T> T handleNetworkError(Throwable error) {
    emitError(error);
    return null;
  }

  /**
   * Update the state of authentication.
   */
  SessionToken monitorAuthentication(SessionToken token) {
    // Events fire only on state transitions, so repeated failed logins while logged out raise
    // errors but never repeat the disconnect event.
    if (isLoggedIn.get()) {
      // If transitioning from logged in to logged out
      if (token == null || !token.isAuthenticated()) {
        // An unauthenticated token with an empty error message is treated as a plain logout with
        // no error event.
        if (token != null && !token.getError().isEmpty()) {
          emitError(new AuthenticationException(token.getError()));
        }
        emitDisconnect(discoveryClient.getUsername());
        isLoggedIn.set(false);
      }
    } else if (token != null) {
      // If transitioning from logged out to logged in
      if (token.isAuthenticated()) {
        emitConnection(discoveryClient.getUsername());
        isLoggedIn.set(true);
      } else if (!token.getError().isEmpty()) {
        // If there was an error and we're in the middle of trying to log in,
        // then that's an authentication error.
        emitError(new AuthenticationException(token.getError()));
      }
    }
    return token;
  }

  /**
   * Do the actual execution of the query to the server, parsing the output and returning a Future
   * of the parsed output
   */
  CompletionStage<Set<Source>> doQuery(SessionToken token) {
    // The actual make request call will pass through any errors so only catch IO
    // exceptions here
    JsonNode query;
    try {
      // The query includes the current sources as state, which lets the server reply only once
      // that state changes.
      query = makeJsonRequest(discoveryClient.getAdvertisements(), exclusions);
    } catch (IOException e) {
      emitError(e);
      // A null result makes setCurrentSources keep the current sources unchanged.
      return CompletableFuture.completedFuture(null);
    }
    CompletionStage<WSResponse> response =
        Utils.post(
            discoveryClient.makeUserRequest("/discover", token)
                .setRequestTimeout(HTTP_TIMEOUT.toMillis()),
            query);

    return response
        .thenCompose(this::parseStreamSource)
        .thenApply(Discoverer::toSourceSet);
  }

  CompletableFuture<List<SourceJson>> parseStreamSource(WSResponse httpResponse) {
    int status = httpResponse.getStatus();
    CompletableFuture<List<SourceJson>> exception = new CompletableFuture<>();
    switch (status) {
      case 200:
        JsonNode jsonResponse = httpResponse.asJson();
        try {
          List<SourceJson> streams = parseJsonStreamSources(jsonResponse.path("streamConnections"));
          return CompletableFuture.completedFuture(streams);
        } catch (IOException e) {
          exception.completeExceptionally(e);
          return exception;
        }
      case 401:
        // A 401 drops the session so the next loop performs a fresh login.
        discoveryClient.forceLogout();
        exception.completeExceptionally(new IOException("Session token expired"));
        return exception;
      default:
        exception.completeExceptionally(new IOException("Unknown error: (" + status + ")"));
        return exception;
    }
  }

  /**
   * Converts each SourceJson object from the server into a Source object
   */
  static Set<Source> toSourceSet(List<SourceJson> source) {
    // Collected into a set, so duplicate sources from the server collapse and the order is not
    // kept.
    return source.stream().map(Source::new).collect(Collectors.toSet());
  }


  List<SourceJson> parseJsonStreamSources(JsonNode json) throws IOException {
    // A response without a streamConnections field is treated as an error, not as an empty list.
    if (json.isMissingNode()) {
      throw new IOException("Unexpected server response");
    }

    ObjectMapper mapper = discoveryClient.getJsonMapper();
    String jsonText = json.toString();
    // Convert the streams to stream objects
    return Arrays.asList(mapper.readValue(jsonText, SourceJson[].class));
  }

  /**
   * Make an object which is a valid JSON request to the server
   */
  synchronized JsonNode makeJsonRequest(List<StreamJson> streams, List<String> exclusion) throws IOException {
    ObjectNode query = discoveryClient.getJsonMapper().createObjectNode();
    query.set("streams", toJson(streams));
    query.set("state", toJson(getCurrentSources()));
    if (scope != null) {
      query.set("scope", toJson(scope));
    }
    // Empty lists are left out of the query entirely rather than sent as empty arrays.
    if (exclusion != null && !exclusion.isEmpty()) {
      query.set("excludes", toJson(exclusion));
    }
    if (!allowedProtocols.isEmpty()) {
      query.set("protocols", toJson(allowedProtocols));
    }
    return query;
  }

  /**
   * Discover all connections offering streams whose names match the regex, in the given group.
   *
   * @param gid the group id for the discovered streams.
   * @param regex a magic regex to select the streams.
   * @return this Discoverer
   */
  public Discoverer discover(byte gid, String regex) {
    if (regex == null) {
      throw new IllegalArgumentException("Stream names cannot be null");
    }
    // Invalid patterns are rejected here, before they are stored or sent to the server.
    if (!isValidRegex(regex)) {
      throw new IllegalArgumentException("Stream names are not valid regexes");
    }
    // Stored before update, so the request that update sends already carries the new regex.
    discoveryClient.advertise(Utils.serializeByte(gid), regex);
    // Request a discovery update from the server
    update();
    return this;
  }

  /**
   * Add a scheme that discovery results are restricted to. The discoverer
   * will also use this scheme in future discover requests.
   *
   * @param scheme the scheme to add
   * @return this discoverer
   */
  public synchronized Discoverer with(String scheme) {
    if (scheme == null) {
      throw new IllegalArgumentException("Scheme cannot be null");
    }
    if (scheme.isEmpty()) {
      throw new IllegalArgumentException("Schemes cannot be empty");
    }
    allowedProtocols.add(scheme);
    // Apply schemes to the server
    update();
    return this;
  }

  /**
   * Remove a previously added discovery over the given group.
   *
   * @param gid the group id to remove
   */
  public void remove(byte gid) {
    discoveryClient.remove(Utils.serializeByte(gid));
    // Discover and update from the server
    update();
  }

  /**
   * Remove a previously added discovery over the given group.
   *
   * @param gid the group id associated with the discovery
   * @param regex the stream regex to remove
   */
  public void remove(byte gid, String regex) {
    if (regex == null) {
      throw new IllegalArgumentException("Stream names cannot be null");
    }
    if (!isValidRegex(regex)) {
      throw new IllegalArgumentException("Stream name is not a valid regex");
    }

    discoveryClient.remove(Utils.serializeByte(gid), regex);
    // Discover from the current clients and then update the discoverable services.
    update();
  }

  /**
   * Excluded any streams that come from the given source, using the specified URI as the identifying
   * property. This can be used to avoid finding connections that the caller specifically
   * knows to be bad or stale.
   *
   * @param source a Streamfinder URI to exclude, (e.g. "ssl://mysource.example:9034")
   */
  public synchronized void excluding(String source) {
    if (source == null) {
      throw new IllegalArgumentException("Datafront connections cannot be null");
    }
    exclusions.add(source);
    // Discover and send new excludes to the server
    update();
  }

  /**
   * Remove the given excluded URI from the added exclusions.
   *
   * @param source a Streamfinder URI, (e.g. "ssl://mysource.example:9034")
   */
  public synchronized void removeExclusion(String source) {
    if (source == null) {
      throw new IllegalArgumentException("Datafront connections cannot be null");
    }
    // Removes only the first matching entry, so a source added twice stays excluded once.
    exclusions.remove(source);
    // Discover and send new excludes to the server
    update();
  }

  /**
   * Remove all added discovery from the Discoverer.
   */
  public synchronized void clear() {
    allowedProtocols.clear();
    discoveryClient.clear();
    exclusions.clear();
    update();
  }

  /**
   * Send any necessary error messages to the client.
   */
  void emitError(Throwable e) {
    for (Consumer<Throwable> listener : errorListeners) {
      listener.accept(e);
    }
  }

  /**
   * Send any necessary connection messages to the client.
   *
   * @param string the necessary connection string.
   */
  void emitConnection(String string) {
    for (Consumer<String> listener : connectListeners) {
      listener.accept(string);
    }
  }

  /**
   * Send any necessary disconnect messages to the client.
   *
   * @param string the necessary disconnect string.
   */
  void emitDisconnect(String string) {
    for (Consumer<String> listener : disconnectListeners) {
      listener.accept(string);
    }
  }

  /**
   * Send any necessary update messages to the client.
   *
   * @param sources the added Source objects.
   */
  void emitUpdate(Set<Source> sources) {
    for (Consumer<List<Source>> listener : updateListeners) {
      // Each listener gets its own copy, so changes made by one listener are not seen by the
      // others.
      listener.accept(new ArrayList<>(sources));
    }
  }

  /**
   * Check whether the given regex is a valid Java regex.
   */
  static boolean isValidRegex(String regex) {
    try {
      Pattern.compile(regex);
      return true;
    } catch (PatternSyntaxException err) {
      return false;
    }
  }

  /**
   * Set a list of discovered sources if the fetching request is still relevant.
   * This prevents a race for old old stale discovered data if one of the arguments
   * to a request has been changed.
   */
  synchronized void setSourceIfLatest(CompletionStage<Set<Source>> request, Set<Source> sources) {
    if (request == lastRequest) {
      setCurrentSources(sources);
    }
  }

  /**
   * Set the current sources and announce any changes.
   */
  synchronized void setCurrentSources(Set<Source> sources) {
    // Listeners fire only when the set actually changes. A null result keeps the current sources,
    // since emitting, equals and getCurrentSources all need the field to be non-null.
    if (sources != null && !sources.equals(currentSources)) {
      emitUpdate(sources);
      currentSources = sources;
    }
  }

  /**
   * Get the current sources as source json, which can be used in the discovery state.
   */
  synchronized List<SourceJson> getCurrentSources() {
    return currentSources.stream().map(Source::asSourceJson).collect(Collectors.toList());
  }

  JsonNode toJson(Object thing) throws IOException {
    return discoveryClient.getJsonMapper().valueToTree(thing);
  }

  /**
   * Parse a StreamfinderConfig from the given file.
   *
   * @param configFile the name of the file containing the config.
   * @return the parsed StreamfinderConfig.
   */
  static StreamfinderConfig config(String configFile) {
    return (StreamfinderConfig) JacksonConfig
        .readConfig(configFile, null, StreamfinderConfig.class, JacksonConfigFormat.JSON);
  }

  static final Duration HTTP_TIMEOUT = Duration.ofMinutes(5);
}
