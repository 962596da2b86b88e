package almerix.lib.streamfinder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;

import almerix.lib.streamfinder.internal.AdvertChannel;
import almerix.lib.streamfinder.internal.AdvertSnapshot;
import almerix.lib.streamfinder.internal.Advertisement;
import almerix.lib.streamfinder.internal.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Advertiser class implements the Advertiser API.
 */
public class Advertiser {
  /**
   * The Streamfinder service id.
   */
  final String serviceId;

  /**
   * The current optional scope.
   */
  final String scope;

  /**
   * Current streams that are being advertised, not null.
   */
  AdvertSnapshot currAdvert;

  /** Current streamfinder connection */
  final AdvertChannel adSender;

  /**
   * The lock used to control access to this {@link Advertiser}.
   */
  final Object lock;

  /**
   * Create an Advertiser with the given advertisement channel.
   *
   * @param config the configuration object for the channel.
   * @param scope  the scope of the channel.
   */
  public Advertiser(final StreamfinderConfig config, final String scope, final AdvertChannel adSender) {
    this.serviceId = config.getServiceId();
    this.scope = scope;
    // The snapshot starts with no streams or connections, and the channel gets it at once, so it
    // never sees a null advert.
    this.currAdvert = new AdvertSnapshot(this.serviceId, scope);
    this.adSender = adSender;
    adSender.setCurrentAdvert(currAdvert);
    // Assigned last, but no method can run before the constructor returns, so the order does not
    // matter here.
    this.lock = new Object();
  }

  /**
   * Advertise a stream with the given group id and name.
   *
   * @param gid the group id.
   * @param name the name of the stream.
   * @param priority priority to use when advertising the stream.
   * @return the advertiser object.
   */
  public Advertiser advertise(byte gid, String name, int priority) {
    if (name == null) {
      throw new IllegalArgumentException("Stream names cannot be null");
    }
    // Zero is accepted; only negative priorities are rejected.
    if (priority < 0) {
      throw new IllegalArgumentException("Level cannot be less than 0");
    }

    synchronized (lock) {
      // Each change builds a new snapshot from a copy, swaps the reference and sends it under the
      // lock, so concurrent callers neither lose each other's updates nor send them out of order.
      Advertisement ad = new Advertisement(currAdvert.getStreams());
      ad = ad.advertise(Utils.serializeByte(gid), name, priority);
      currAdvert = currAdvert.setStreams(ad.getAdvertisements());
      // Advertise the update to the server
      send(currAdvert);
    }
    return this;
  }

  /**
   * Stop advertising any streams in the given group.
   *
   * @param gid the group id associated with the group to remove.
   */
  public void remove(byte gid) {
    synchronized (lock) {
      Advertisement ad = new Advertisement(currAdvert.getStreams());
      // Removing a group that was never advertised leaves the stream list unchanged, and the
      // unchanged snapshot is still sent.
      ad = ad.remove(Utils.serializeByte(gid));
      currAdvert = currAdvert.setStreams(ad.getAdvertisements());
      // Advertise the update to the server
      send(currAdvert);
    }
  }

  /**
   * Stop advertising a specific stream in a group.
   *
   * @param gid the group id associated with the group to modify.
   * @param name the name of the stream to remove.
   */
  public void remove(byte gid, String name) {
    if (name == null) {
      throw new IllegalArgumentException("Stream names cannot be null");
    }

    synchronized (lock) {
      Advertisement ad = new Advertisement(currAdvert.getStreams());
      ad = ad.remove(Utils.serializeByte(gid), name);
      currAdvert = currAdvert.setStreams(ad.getAdvertisements());
      // Advertise the update to the server
      send(currAdvert);
    }
  }

  /**
   * Advertise a new uri connection location.
   *
   * @param datafrontUrl the url to add.
   * @return the advertise object.
   */
  public Advertiser from(String datafrontUrl) {
    // The URL is parsed before taking the lock, so a bad URL leaves the current snapshot as it
    // was.
    URI location = Utils.parseUri(datafrontUrl);
    synchronized (lock) {
      // The collection is mutated and then handed back to setConnections, which relies on
      // getConnections returning a copy the snapshot does not share.
      Collection<URI> newConns = currAdvert.getConnections();
      newConns.add(location);
      currAdvert = currAdvert.setConnections(newConns);
      // Advertise the update to the server
      send(currAdvert);
    }
    return this;
  }

  /**
   * Remove an advertised URI.
   *
   * @param datafrontUrl the url to remove.
   */
  public Advertiser removeUri(String datafrontUrl) {
    URI location = Utils.parseUri(datafrontUrl);
    synchronized (lock) {
      Collection<URI> newConns = currAdvert.getConnections();
      // Removing a URI that was never added changes nothing, but the snapshot is still resent.
      newConns.remove(location);
      currAdvert = currAdvert.setConnections(newConns);
      // Advertise the update to the server
      send(currAdvert);
    }
    return this;
  }

  /**
   * Remove all current advertisements.
   */
  public void clear() {
    synchronized (lock) {
      // Streams and connections are cleared together, and the result is published in one
      // assignment so readers never see one cleared without the other.
      AdvertSnapshot updatedAds = currAdvert.setStreams(new ArrayList<>());
      updatedAds = updatedAds.setConnections(new ArrayList<>());
      currAdvert = updatedAds;
      // Advertise the update to the server
      send(currAdvert);
    }
  }

  public String getScope() {
    return scope;
  }

  public String getServiceId() {
    return serviceId;
  }

  /**
   * Backwards compability.
   * Deprecated.
   *
   * @param handler the handler
   * @return this
   */
  @Deprecated
  public Advertiser onConnected(Consumer<String> handler) {
    // The handler is checked but not stored; advertisement state changes are not reported through
    // callbacks.
    if (handler == null) {
      throw new IllegalArgumentException("Handler cannot be null");
    }
    return this;
  }

  /**
   * Backwards compability.
   * Deprecated.
   *
   * @param handler the handler
   * @return this
   */
  @Deprecated
  public Advertiser onDisconnected(Consumer<String> handler) {
    if (handler == null) {
      throw new IllegalArgumentException("Handler cannot be null");
    }
    return this;
  }

  /**
   * Backwards compability.
   * Deprecated.
   *
   * @param handler the handler
   * @return this
   */
  @Deprecated
  public Advertiser onError(Consumer<Throwable> handler) {
    if (handler == null) {
      throw new IllegalArgumentException("Handler cannot be null");
    }
    return this;
  }

  /**
   * Backwards compability.
   * Deprecated.
   *
   * @param handler the handler
   * @return this
   */
  @Deprecated
  public Advertiser onUpdate(Runnable handler) {
    if (handler == null) {
      throw new IllegalArgumentException("Handler cannot be null");
    }
    return this;
  }

  @Deprecated
  public synchronized boolean isStarted() {
    return true;
  }

  /**
   * Backwards compability, advertiser autostarts.
   * Deprecated.
   */
  @Deprecated
  public synchronized void start() {
  }

  /**
   * Backwards compability, does nothing.
   * Deprecated.
   */
  @Deprecated
  public synchronized void shutdown() {
  }

  /**
   * Send the current advertisements to the server
   */
  void send(AdvertSnapshot request) {
    // The channel only holds the latest snapshot, so each call replaces what any earlier call set.
    adSender.setCurrentAdvert(request);
  }

  /**
   * Pass-through only; the connected state is kept by the channel, not by this class.
   */
  public void setConnected(boolean loggedIn) {
    adSender.setConnected(loggedIn);
  }

  static final Logger log = LoggerFactory.getLogger(Advertiser.class);
}
