/*
 * Runs a background sender that posts the current advertisement to "/advertise" as a diff against
 * the last one sent. Callers publish snapshots with setCurrentAdvert and switch the connection
 * state with setConnected. The run loop waits, diffs, splits the delta into chunks and posts them
 * in order, blocking until all of them finish. The current/previous snapshot pair is guarded by
 * lock, and a one-slot queue acts as a wake-up signal.
 */
package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.ws.WSResponse;

public class AdvertChannel implements Runnable {
	final static Logger log = LoggerFactory.getLogger(AdvertChannel.class);

	final AdvertMessageTools util;
	/**
	 * Capacity one, so several setCurrentAdvert calls between sends collapse into one wake-up, and
	 * offer never blocks.
	 */
	final BlockingQueue<Boolean> latch;
	final Object lock;

	AdvertSnapshot currAdvert, prevAdvert;
	DiscoveryClient discoveryClient;
	long advertRateS;
	boolean isConnected, hasError;

	@Inject
	public AdvertChannel(AdvertMessageTools differ) {
		this.util           = differ;
		this.latch          = new ArrayBlockingQueue<Boolean>(1);
		this.isConnected    = false;
		this.hasError       = false;
		this.lock           = new Object();
	}

	/**
	 * The discovery client and rate must be set before this, since the new thread reads them
	 * straight away.
	 */
	public void start() {
		ExecutorService ctx = Executors.newSingleThreadExecutor();
		ctx.execute(this);
	}

	public void setDiscoveryClient(DiscoveryClient discoveryClient) {
		this.discoveryClient = discoveryClient;
	}

	public DiscoveryClient getDiscoveryClient(){
		return this.discoveryClient;
	}

	public void setCurrentAdvert(AdvertSnapshot request) {
		if(request == null)
			throw new IllegalArgumentException("Request cannot be null");
		synchronized (lock) {
			currAdvert = request;
		}
		// Filling the slot ends a timed wait in blockingWait early, so a change goes out without
		// waiting the full rate.
		latch.offer(true);
	}

	public AdvertSnapshot getCurrentAdvert() {
		synchronized(lock) {
			return currAdvert;
		}
	}

	public long getAdvertRateS() {
		return advertRateS;
	}

	public void setAdvertRateS(long advertRateS) {
		this.advertRateS = advertRateS;
	}

	@Override
	public void run() {
		while(true) {
			try {
				blockingWait();
				CompletionStage<Boolean> blockingRequest = doRequest();
				// Waiting for the whole chunk chain keeps only one send in flight at a time.
				blockingRequest.toCompletableFuture().get();
			} catch (Throwable e) {
				log.error("Unknown error in sender", e);
			}
		}
	}

	/**
	 * Picks the pause before the next send: 10 s after a failed send, up to advertRateS seconds
	 * (cut short by a new advert) while connected, and otherwise until setConnected(true).
	 */
	void blockingWait() throws InterruptedException {
		if (hasError) {
			Thread.sleep(10000);
		}
		else if(isConnected) {
			latch.poll(advertRateS, TimeUnit.SECONDS);
		} else {
			synchronized(this) {
				// Checked again under the monitor, so a setConnected(true) that lands after the
				// check above is not missed.
				if(!isConnected)
					this.wait();
			}
		}
	}

	public CompletionStage<Boolean> doRequest() {
		if(isReady()) {
			// handle turns a failed send into false, so get() in run does not throw for network or
			// login errors.
			return sendHttpRequest()
				   .handle(this::parseAdvertResponse);
		} else {
			return CompletableFuture.completedFuture(true);
		}
	}

	CompletionStage<WSResponse> sendHttpRequest() {
		try {
			AdvertSnapshot currentSnapshot, prevSnapshot;
			// Reading current and swapping previous in one lock block makes the diff base exactly
			// what the last send carried, e.g. sending A, then B, diffs B against A.
			synchronized(lock) {
				currentSnapshot = getCurrentAdvert();
				prevSnapshot = prevAdvert;
				prevAdvert = currentSnapshot;
			}
			AdvertDelta delta = util.diffSnapshots(prevSnapshot, currentSnapshot);
			List<AdvertDelta> deltaChunks = util.splitDelta(delta);
			List<JsonNode> chunks = deltaChunks.stream().map(util::toJson).collect(Collectors.toList());

			// send chunks one-by-one
			CompletionStage<WSResponse> request = CompletableFuture.completedFuture(null);
			// Each chunk is posted only after the previous response arrives, and a failure skips
			// the rest. splitDelta always yields at least one chunk, so an unchanged advert still
			// posts one delta.
			for(JsonNode chunk : chunks) {
				request = request.thenCompose( (r) -> {
					log.trace("Sending advert chunk: " + chunk);
					return discoveryClient.makeProtectedRequest("/advertise", chunk);
				});
			}
			return request;
		} catch(Throwable e) {
			CompletableFuture<WSResponse> errorRes = new CompletableFuture<>();
			errorRes.completeExceptionally(e);
			return errorRes;
		}
	}

	boolean isReady() {
		return getCurrentAdvert() != null;
	}

	boolean parseAdvertResponse(WSResponse httpResponse, Throwable error) {
		if(error != null) {
			// only log it, can't rethrow the exception here or the error
			// will propagate down to the calling method
			log.warn("Unable to complete advertisement request ", error);

			// reset snapshot to trigger complete advertisement
			prevAdvert = null;
		}
		// A true value makes the next blockingWait use the fixed 10 s back-off.
		hasError = (error != null);
		return !hasError;
	}

	/**
	 * Only true wakes the waiting loop.
	 */
	public void setConnected(boolean value) {
		isConnected = value;
		if(isConnected) {
			synchronized(this){
				notifyAll();
			}
		}
	}
}
