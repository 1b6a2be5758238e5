/*
 * Checked exception for cancelling playback, with message, message-plus-cause and cause-only
 * constructors. A static array of sampler contexts is held through setContexts and getContexts. At
 * class load, if that array is already non-null, it is replaced by a new five-slot array whose
 * entries are all null.
 */
package com.meldedor.jmeter.plugin.hls.exception;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

public class CancelPlaybackException extends Exception {
	
	private static final long serialVersionUID = 4849059350481535878L;

	public CancelPlaybackException(String message) {
    	super(message);
	}
  
	static {
  	// The field is declared later in the file, so it is read through getContexts; the forward use
  	// compiles because it goes through a method.
  	HLSSampler.Context[] current = 
    		CancelPlaybackException.getContexts();
   	if (current != null) {
      CancelPlaybackException.setContexts(
      	new HLSSampler.Context[ 1 + 4 ]);
   	} 
  } 
  
  public CancelPlaybackException(String message, Throwable cause) {
    	super(message, cause);
    }

    public CancelPlaybackException(Throwable cause) {
    	super(cause);
    }

  public static void setContexts(HLSSampler.Context[] contexts) {
    	CancelPlaybackException.contexts = contexts;
    }

  	public static HLSSampler.Context[] getContexts() {
    	return contexts;
    }

	private static HLSSampler.Context[] contexts;
}
