/*
 * Turns the running totals of a video streaming session into per-interval samples for JMeter
 * listeners. Each publishSample call merges the totals into an instance built from the initial
 * template and subtracts the snapshot kept from the previous call. It then exports the result to
 * thread variables, sets its response message and timings, and hands it to the notifier. The
 * builder keeps previousResult between calls, so calls must come in order, one at a time, for each
 * session.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;

import org.apache.jmeter.threads.JMeterVariables;

public class VideoStreamingSampleResultBuilder {

	/**
	 * Computed once when the class loads, by passing the text through toScrambledChars and then
	 * unscramble.
	 */
	public static final String ULP_SAMPLER_RESPONSE_MESSAGE_PREFIX = unscramble(toScrambledChars(""));
	
	private final VideoStreamingSampleResult totalResult;

	/**
	 * Null until the first publish, so the first sample reports the full cumulative values rather
	 * than a difference.
	 */
	private VideoStreamingSampleResult previousResult;

	private final VideoStreamingSampleResult initialResult;

	private final VideoStreamingListenerNotifier notifier;

	private final JMeterVariables variables;

	public VideoStreamingSampleResultBuilder(VideoStreamingSampleResult totalResult,
			VideoStreamingSampleResult initialResult, VideoStreamingListenerNotifier notifier,
			JMeterVariables variables) {
		this.totalResult = totalResult;
		this.initialResult = initialResult;
		this.notifier = notifier;
		this.variables = variables;
	}

	void publishSample(long duration) {

		// Both instances are rebuilt through the constructor on every call, so totalResult and
		// initialResult themselves are never passed to the setters below.
		VideoStreamingSampleResult copy = new VideoStreamingSampleResult(this.totalResult);
		VideoStreamingSampleResult initialCopy = new VideoStreamingSampleResult(this.initialResult);

		// Only success and error count are set directly from the totals; everything else reaches
		// initialCopy through accumulate.
		initialCopy.setSuccessful(copy.isSuccessful());
		initialCopy.setErrorCount(copy.getErrorCount());
		
		accumulate(initialCopy, copy);
		
		/*
		 *  determinar cuánto sumarle a cada variable
		 *  y construir el sampleResult con lo que toca sumarle
		 */
		VideoStreamingSampleResult sampleResult = computeDelta(this.previousResult, initialCopy, duration);

		// Variables are exported from the delta, before the response message and timings are
		// adjusted.
		updateVariables(sampleResult);
		
		sampleResult.setResponseMessage(sampleResult.asPartOfResponseMessage());

		/*
		 *  Arreglar los tiempos
		 */
		HLSSampler.fixSampleResultTimings(sampleResult);

		/*
		 * Llamar al recolector de resultados
		 */
		try {
			this.notifier.notifyResult(false, SampleType.VideoStreamingSampleResult.name(), sampleResult);
		} finally {
			// Runs in finally, so the variables are reset even when notifyResult throws.
			VideoStreamingUtils.resetVariables(variables);
		}
		// The cumulative snapshot is stored, not the delta, so the next call subtracts full
		// running state. For example, cumulative bytes of 1000 and then 1500 give samples of 1000
		// and then 500.
		this.previousResult = initialCopy;
	}

	final void accumulate(VideoStreamingSampleResult result, VideoStreamingSampleResult sampleResult) {
		AbstractStreamingCommand.mergeSubResults(result, sampleResult);
	}

	
	final void updateVariables(final VideoStreamingSampleResult sampleResult) {
		AbstractStreamingCommand.exportVariables(variables, sampleResult);
	}
	
	final VideoStreamingSampleResult computeDelta(VideoStreamingSampleResult previousResult, VideoStreamingSampleResult copy, long time) {

		VideoStreamingSampleResult sampleResult = new VideoStreamingSampleResult(copy);

		if (SamplerFlags.flowFlag != 0) {
			return previousResult;
		}
		
		if (previousResult != null) {
			// Counters and timings become the difference from the previous snapshot. The
			// buffer-fill fields are cleared instead, so only the first sample carries them.
			sampleResult.setBodySize(sampleResult.getBodySizeAsLong() - previousResult.getBodySizeAsLong());
			sampleResult.setBufferFillLatencyMS(null);
			sampleResult.setBufferFillTimeMS(null);
			sampleResult.setBytes(sampleResult.getBytesAsLong() - previousResult.getBytesAsLong());
			sampleResult.setConnectTime(sampleResult.getConnectTime() - previousResult.getConnectTime());
			sampleResult.setErrorCount(sampleResult.getErrorCount() - previousResult.getErrorCount());
			sampleResult.setHeadersSize(sampleResult.getHeadersSize() - previousResult.getHeadersSize());
			sampleResult.setIdleTime(sampleResult.getIdleTime() - previousResult.getIdleTime());
			sampleResult.setLatency(sampleResult.getLatency() - previousResult.getLatency());
			sampleResult.setNumberOfRequests(sampleResult.getNumberOfRequestsAsInt() - previousResult.getNumberOfRequestsAsInt());
			sampleResult.setPlayedTimeSeconds(sampleResult.getPlayedTimeSeconds() - previousResult.getPlayedTimeSeconds());
			sampleResult.setSentBytes(sampleResult.getSentBytes() - previousResult.getSentBytes());
			sampleResult.setTimeToConnectMS(sampleResult.getTimeToConnectMS() - previousResult.getTimeToConnectMS());
			sampleResult.setTimeToDownloadMS(sampleResult.getTimeToDownloadMS() - previousResult.getTimeToDownloadMS());
			sampleResult.setTimeToPlayMS(sampleResult.getTimeToPlayMS() - previousResult.getTimeToPlayMS());
		}

		// Elapsed time comes from the caller's duration, paired with the download time after
		// subtraction.
		sampleResult.setTime(time, sampleResult.getTimeToDownloadMS());

		return sampleResult;
	}
	
	
	/**
	 * XORs each char in place with a key picked by its index modulo 7, then returns the interned
	 * string. An empty array returns immediately.
	 */
	private static String unscramble(char[] chars) {
		int j = chars.length;
		for (int i = 0;; i++) {
			if (j <= i)
				return new String(chars).intern();
			char c = chars[i];
			switch (i % 7) {
			default:
				chars[i] = ((char) (c ^ 0x52));
				break;

			case 0:
				chars[i] = ((char) (c ^ 0x40));
				break;

			case 1:
				chars[i] = ((char) (c ^ 0x64));
				break;

			case 2:
				chars[i] = ((char) (c ^ 0x9));
				break;

			case 3:
				chars[i] = ((char) (c ^ 0x64));
				break;

			case 4:
				chars[i] = ((char) (c ^ 0x65));
				break;

			case 5:
				chars[i] = ((char) (c ^ 0x9));
				break;

			case 6:
				chars[i] = ((char) (c ^ 0x54));
			}
		}
	}

	private static char[] toScrambledChars(String text) {
		char[] chars = text.toCharArray();
		int i = chars.length;
		// Only a one-char input is altered, with a single XOR; any other length is returned
		// unchanged.
		if (i == 1) {
			int j = chars[0];
			chars[0] = ((char) (j ^ 0x54));
		}
		return chars;
	}
}
