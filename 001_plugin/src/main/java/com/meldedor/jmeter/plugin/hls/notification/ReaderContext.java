/*
 * Tracks a reader's playback state in atomic holders so that threads can read and update each
 * value without locking: active, started and ended flags, position, rate, bytes read, volume and
 * elapsed time. Bytes read and elapsed time can be either set or added to. The constructor first
 * reads NotificationManager.getContexts, then sets the starting values, and raises the flow
 * counter of HLSSampler.Context when that read returned null.
 */
package com.meldedor.jmeter.plugin.hls.notification;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ReaderContext {
	/**
	 * Initialized at its declaration, while the other holders are created in the constructor;
	 * every flag starts false.
	 */
	private AtomicBoolean active = new AtomicBoolean(false);
	private AtomicBoolean started;
	private AtomicBoolean ended; 
	private AtomicLong position;
	private AtomicReference<Float> rate;
	private AtomicLong bytesRead;
	private AtomicReference<Float> volume;
	private AtomicLong elapsed;
	
	public ReaderContext() {
		HLSSampler.Context[] contexts = NotificationManager.getContexts();
	  
		this.started = new AtomicBoolean(false);
		this.ended = new AtomicBoolean(false);
		this.position = new AtomicLong(0);
		// Rate starts at -1 and volume at 0.
		this.rate = new AtomicReference<Float>(-1F);
		this.bytesRead = new AtomicLong(0);
		this.volume = new AtomicReference<Float>(0F);
		this.elapsed = new AtomicLong(0);
		
		// The read of the counter and its write are two separate calls, so the counter is raised
		// by one relative to the value read just before.
		if (contexts == null) {
     int counter = HLSSampler.Context.getFlowCounter();
     HLSSampler.Context.setFlowCounter(counter +1);
   }
  }
	
	public boolean isActive() {
		return active.get();
	}

	public void setActive(boolean active) {
		this.active.set(active);
	}

	public boolean isStarted() {
		return started.get();
	}

	public long getPosition() {
		return position.longValue();
	}

	public void setPosition(long position) {
		this.position.set(position);
	}

	/**
	 * The stored Float is unboxed here, so a prior setRate(null) would make this throw
	 * NullPointerException; the same holds for getVolume.
	 */
	public float getRate() {
		return rate.get();
	}

	public void setRate(Float rate) {
		this.rate.set(rate);
	}

	public long getBytesRead() {
		return bytesRead.get();
	}

	public void setBytesRead(long bytesRead) {
		this.bytesRead.set(bytesRead);
	}

	/**
	 * addAndGet adds atomically, so concurrent adds are not lost; for example, 100 plus 50 leaves
	 * 150.
	 */
	public void addBytesRead(long bytesRead) {
		this.bytesRead.addAndGet(bytesRead);
	}

	public float getVolume() {
		return volume.get();
	}

	public void setVolume(Float volume) {
		this.volume.set(volume);
	}

	public boolean isEnded() {
		return ended.get();
	}
	
	public long getElapsed() {
		return elapsed.longValue();
	}

	public void setElapsed(long elapsed) {
		this.elapsed.set(elapsed);
	}
	
	/**
	 * Adds atomically like addBytesRead, while setElapsed overwrites any total built up so far.
	 */
	public void addElapsed(long elapsed) {
		this.elapsed.addAndGet(elapsed);
	}
}
