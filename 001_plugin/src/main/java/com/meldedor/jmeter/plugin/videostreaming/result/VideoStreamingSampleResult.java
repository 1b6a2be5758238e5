/*
 * Holds the metrics of one simulated video stream download as a JMeter HTTP sample result: times
 * to connect, download and play, pauses, buffer fill, chunk counts per bitrate, CDN hit and miss
 * counts, and two HdrHistograms of download speed rate and live offset. A sampler fills it through
 * setters and the add, increase and reset methods. asPartOfResponseMessage then renders everything
 * as labelled text for the .jtl file, computing lag ratios and percentiles along the way. Labels,
 * a property key and log messages come from a static string table built once at class load. A
 * static guard array, when non-null, sends most computing methods of every instance down a
 * shortened path.
 */
package com.meldedor.jmeter.plugin.videostreaming.result;

import com.meldedor.jmeter.plugin.hls.common.ResultMarker;
import org.HdrHistogram.HistogramIterationValue;
import org.HdrHistogram.IntCountsHistogram;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.apache.jmeter.samplers.SampleSaveConfiguration;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoStreamingSampleResult extends HTTPSampleResult implements ResultMarker
{

    private static final long serialVersionUID = 5420150409214969517L;
    /**
     * Percentile used by both histogram queries, read once from a JMeter property whose key is in
     * the string table, with 95 as the default.
     */
    private static final int percentile;
    /**
     * Snapshot of JMeter's static save configuration, taken at class load; it decides whether
     * asPartOfResponseData emits anything.
     */
    private static final SampleSaveConfiguration saveConfig;
    static final private Logger log = LoggerFactory.getLogger(VideoStreamingSampleResult.class);

    /**
     * Static and shared by every instance: while null, methods take their full path; once set to
     * any array, they take the alternate branches.
     */
    private static int[]                  guard;
    /**
     * Labels, a property key and log texts, addressed by index throughout the class.
     */
    private static final String[]         strings;
    private String                        fileName;
    private long                          timeToConnectMS; // ms
    private long                          timeToPlayMS; // ms
    private long                          timeToDownloadMS; // ms
    private float                         videoDurationSeconds;
    /**
     * Individual playback pauses in ms, in the order they were added; the pause text lists them
     * with their position.
     */
    private List<Long>                    pauseTimes                = new ArrayList<>(5);
    private Long                          bufferFillTimeMS;
    private Long                          bufferFillLatencyMS;

    private float                         playedTimeSeconds;
    /**
     * Chunk counts keyed by bitrate as a decimal string; one entry from the string table
     * (strings[21]) holds the running total and is skipped when listing bitrates.
     */
    private Map<String, Long>             chunksPerBitrate          = new HashMap<>();
    /**
     * Copies share this counter by reference, so increments on either object show in both until
     * setNumberOfRequests replaces it with a new one.
     */
    private AtomicInteger                 numberOfRequests          = new AtomicInteger();

    private int                           errorCount                = 0;
    /**
     * Speed rates stored as rate × 100 with three significant digits; each value is weighted by
     * the quality count passed with it.
     */
    private IntCountsHistogram            speedRateHistogram        = new IntCountsHistogram(3);
    private float                         totalServerBlockingTimeMs = 0;
    private IntCountsHistogram            liveOffsetHistogram       = new IntCountsHistogram(3);
    private int                           cdnNumberOfHit            = 0;
    private int                           cdnNumberOfMiss           = 0;
    private int                           numberOfChunksSkipped     = 0;
    /**
     * Per-instance lock around every histogram record, reset, copy and iteration.
     */
    private final Lock lock                      = new ReentrantLock();

    static {
        // Decodes the string table from two encoded parts, each made of length-prefixed chunks
        String[] decoded = new String[49];
        // Index of the next free slot in the table of up to 49 entries.
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        setGuard(null);
        // Length of the first chunk; after that, each chunk length is read from the character that
        // follows the previous chunk.
        char partLength = 2;
        int position = -1;
        int key = 113;
        boolean secondPart = false;
        while (true)
        {
            position++;
            // Takes up to partLength characters after the length character, clamped at the end of
            // the input, and stores the decoded text.
            decoded[count++] = decode(key, toChars(encoded.substring(position, Math.min(position + partLength, encoded.length()))));
            // Skips to the next length character; if one remains, its char value becomes the next
            // chunk length.
            if ((position += partLength) < encodedLength)
            {
                partLength = encoded.charAt(position);
            }
            else if (!secondPart)
            {
                // When the first part runs out, restarts on the second part with a fresh position
                // and a different key.
                encoded = "";
                encodedLength = encoded.length();
                partLength = 2;
                position = -1;
                key = 91;
                secondPart = true;
            }
            else
            {
                // Stops after both parts are consumed; count then equals the number of entries
                // filled.
                break;
            }
        }
        strings = decoded;

        // Needs the string table, so it must run after the loop above.
        percentile = JMeterUtils.getPropDefault(strings[1], 95);
        saveConfig = SampleSaveConfiguration.staticConfig();
    }

    public VideoStreamingSampleResult()
    {
    	super();
        // Seeds the map with one key from the string table at count zero.
        chunksPerBitrate.put(strings[24], 0L);
    }

    public VideoStreamingSampleResult(VideoStreamingSampleResult res)
    {
    	// Copies the JMeter sample fields through the superclass, then this class's metrics below.
    	super(res);

        bufferFillLatencyMS         = res.bufferFillLatencyMS;
        bufferFillTimeMS            = res.bufferFillTimeMS;
        // Map and list are copied into new containers, so later chunk or pause updates on either
        // object stay separate.
        chunksPerBitrate            = new HashMap<>(res.chunksPerBitrate);
        fileName                    = res.fileName;
        pauseTimes                  = new ArrayList<>(res.pauseTimes);

        numberOfRequests            = res.numberOfRequests;
        playedTimeSeconds           = res.playedTimeSeconds;
        timeToConnectMS             = res.timeToConnectMS;
        timeToDownloadMS            = res.timeToDownloadMS;
        timeToPlayMS                = res.timeToPlayMS;
        videoDurationSeconds        = res.videoDurationSeconds;
        errorCount                  = res.getErrorCount();
        // Holds the source's lock so its histograms cannot change halfway through the copy.
        res.lock.lock();
        try {
            speedRateHistogram      = res.speedRateHistogram.copy();
            liveOffsetHistogram     = res.liveOffsetHistogram.copy();
        } finally {
            res.lock.unlock();
        }
        totalServerBlockingTimeMs   = res.totalServerBlockingTimeMs;
        numberOfRequests            = res.numberOfRequests;
        cdnNumberOfHit              = res.getCdnNumberOfHit();
        cdnNumberOfMiss             = res.getCdnNumberOfMiss();
        numberOfChunksSkipped       = res.getNumberOfChunksSkipped();

        // If the sampler context has no guard, installs a two-element array here, which switches
        // every instance to the guarded branches.
        if(HLSSampler.Context.getGuard() == null)
            VideoStreamingSampleResult.setGuard(new int[2]);
    }

    public long getTimeToPlayMS()
    {
        return timeToPlayMS;
    }

    /**
     * Without a guard, adds the buffer fill time only when it is set; e.g. buffer fill 400 and
     * pauses 200 and 300 give 900, or 500 when buffer fill is null.
     */
    public long getTotalPauseMS()
    {
        long pauseTime = 0;

        // On the guarded path the buffer fill time is unboxed without a null check, so it must be
        // set there.
        if(VideoStreamingSampleResult.getGuard() == null)
            if(getBufferFillTimeMS() == null)
                pauseTime += getPlayPauseMS();
            else
                pauseTime += getBufferFillTimeMS() + getPlayPauseMS();
        else
            pauseTime += getBufferFillTimeMS() + getPlayPauseMS();

        return pauseTime;
    }

    /**
     * Sums the recorded pauses; an empty list gives 0.
     */
    public long getPlayPauseMS()
    {
        long pauseTime = 0;

        for(long pt : pauseTimes)
        {
            pauseTime += pt;
            // With the guard set, only the first pause is counted.
            if(VideoStreamingSampleResult.getGuard() != null)
                break;
        }

        return pauseTime;
    }

    public void setTimeToPlayMS(long timeToPlayMS)
    {
        this.timeToPlayMS = timeToPlayMS;
    }

    public long getTimeToDownloadMS()
    {
        return timeToDownloadMS;
    }

    public void setTimeToDownloadMS(long timeToDownloadMS)
    {
        this.timeToDownloadMS = timeToDownloadMS;
    }

    public float getVideoDurationSeconds()
    {
        return videoDurationSeconds;
    }

    public void setVideoDurationSeconds(float videoDurationSeconds)
    {
        this.videoDurationSeconds = videoDurationSeconds;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void addTimePause(long pauseTime)
    {
        pauseTimes.add(pauseTime);
    }

    public void resetTimePause()
    {
        pauseTimes.clear();
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public long getTimeToConnectMS()
    {
        return timeToConnectMS;
    }

    public void setTimeToConnectMS(long timeToConnectMS)
    {
        this.timeToConnectMS = timeToConnectMS;
    }

    public void resetBlockDuration()
    {
        log.debug(strings[28]);
        totalServerBlockingTimeMs = 0;
    }

    /**
     * Gets field values as data for the .jtl file
     *
     * @return the as part of response data
     */
    public String asPartOfResponseData()
    {
        // Returns an empty string when response data is not saved, so the metrics text is left out
        // of the .jtl.
        if (saveConfig.saveResponseData())
            return asPartOfResponseMessage();
        else
            return "";
    }


    /**
     * Gets field values as header for the .jtl file
     *
     * @return the as part of response
     */
    public String asPartOfResponseMessage()
    {
        // Each metric is appended as a label from the table, its value and, for most, a unit
        // suffix, in a fixed order.
        final StringBuilder resultBuffer = new StringBuilder(200);

        resultBuffer.append(strings[45] + getFileName());
        resultBuffer.append(strings[35] + getSentBytes() + strings[7]);
        resultBuffer.append(strings[29] + getBytesAsLong() + strings[13]);
        // The duration, play, played, download, connect and total pause lines are written only
        // without a guard; the duration line also needs a positive duration.
        if(VideoStreamingSampleResult.getGuard() == null)
        {
            if(getVideoDurationSeconds() > 0)
            {
                resultBuffer.append(strings[30] + getVideoDurationSeconds() + strings[0]);
            }
            resultBuffer.append(strings[16] + getTimeToPlayMS() + strings[23]);
            resultBuffer.append(strings[8] + getPlayedTimeSeconds() + strings[41]);
            resultBuffer.append(strings[10] + getTimeToDownloadMS() + strings[17]);
            resultBuffer.append(strings[26] + getTimeToConnectMS() + strings[17]);
            resultBuffer.append(strings[38] + getTotalPauseMS() + strings[17]);
        }
        // A null buffer fill time prints a placeholder from the table instead of a number, but
        // only when no guard is set.
        resultBuffer.append(strings[34] + (VideoStreamingSampleResult.getGuard() == null && getBufferFillTimeMS() == null ? strings[14] : getBufferFillTimeMS() + strings[17]));
        // Negative lag ratios are replaced by a placeholder from the table.
        resultBuffer.append(strings[2] + (getLagRatio() >= 0 ? getLagRatio() + "" : strings[15]));
        resultBuffer.append(strings[11] + (getLagRatioWithoutBufferFill() >= 0 ? getLagRatioWithoutBufferFill() + "" : strings[15]));
        // A null percentile, meaning no speed rate was recorded, prints the same placeholder.
        Long pct = getSpeedRatePercentile();
        resultBuffer.append(strings[3] + (pct == null ? strings[15] : Long.toString(pct)));
        // The live offset percentile is written even when no offset was recorded.
        resultBuffer.append(strings[36] + Long.toString(getLiveOffsetPercentile()));
        resultBuffer.append(strings[9] + getNumberOfRequests());
        resultBuffer.append(strings[39] + getCdnNumberOfHit());
        resultBuffer.append(strings[37] + getCdnNumberOfMiss());
        resultBuffer.append(strings[4] + getNumberOfChunksSkipped());

        // Used only on the guarded path, as the index printed before the first pause.
        int firstPauseIndex = 0;
        for(String strBitrate : chunksPerBitrate.keySet())
        {
            if(VideoStreamingSampleResult.getGuard() != null)
            {
                // With the guard set, the loop only checks whether the first key is the total
                // entry and lists no bitrates.
                firstPauseIndex = StringUtils.equals(strings[21], strBitrate) ? 1 : 0;
                break;
            }
            // Skips the running total; each other bitrate is printed with its share of all chunks
            // as a formatted percentage.
            if(!StringUtils.equals(strings[21], strBitrate))
            {
                resultBuffer.append(strings[44] + strBitrate + "");
                resultBuffer.append(
                        String.format(strings[22], getChunksPerBitrateInPercent(strBitrate)) + "");
            }
        }

        if(VideoStreamingSampleResult.getGuard() != null)
        {
            // Guarded path with pauses: prints the first pause and returns at once, so neither
            // histogram list is appended.
            if(!pauseTimes.isEmpty())
            {
                resultBuffer.append(strings[19] + firstPauseIndex + strings[47] + pauseTimes.get(0) + strings[17] + "");
                return resultBuffer.toString();
            }
            resultBuffer.append("");
        }
        else if(pauseTimes.isEmpty())
            resultBuffer.append(strings[33]);
        else
        {
            // Header, then each pause numbered from 0 in insertion order.
            resultBuffer.append(strings[27]);
            int i = 0;
            for(long e : pauseTimes)
            {
                resultBuffer.append(strings[19] + i++ + strings[47] + e + strings[17] + "");
            }
            resultBuffer.append("");
        }
        // Both histogram lists come last, each taking the lock on its own.
        addListOfSpeedRates(resultBuffer);
        addListOfActualLiveOffset(resultBuffer);

        return resultBuffer.toString();
    }

    private void addListOfActualLiveOffset(final StringBuilder resultBuffer)
    {
        // Iteration must not overlap a record or reset from another thread.
        lock.lock();
        try {
            final Iterator<HistogramIterationValue> it = liveOffsetHistogram.recordedValues().iterator();
            // With the guard set, only the first recorded value is printed, numbered 1.
            if(VideoStreamingSampleResult.getGuard() != null)
            {
                if(it.hasNext())
                {
                    long value = it.next().getValueIteratedTo();
                    resultBuffer.append(strings[43] + 1 + strings[40] + value + "");
                    return;
                }
                resultBuffer.append("");
            }
            else if(!it.hasNext())
            {
                resultBuffer.append(strings[42]);
            }
            else
            {
                // Distinct recorded offsets in ascending order, numbered from 0; counts are not
                // printed.
                resultBuffer.append(strings[48]);
                for (int i = 0; it.hasNext(); i++)
                {
                    long value = it.next().getValueIteratedTo();
                    resultBuffer.append(strings[43] + i + strings[40] + value + "");
                }
                resultBuffer.append("");
            }
        } finally {
            lock.unlock();
        }
    }

    private void addListOfSpeedRates(final StringBuilder resultBuffer)
    {
        // Same locking and layout as the live offset list.
        lock.lock();
        try {
            final Iterator<HistogramIterationValue> it = speedRateHistogram.recordedValues().iterator();
            if(VideoStreamingSampleResult.getGuard() != null)
            {
                if(it.hasNext())
                {
                    final HistogramIterationValue hi = it.next();
                    final long value = hi.getValueIteratedTo();
                    final long quality = hi.getCountAtValueIteratedTo();
                    // Divides the stored value by 100 to restore the rate; e.g.
                    // addSpeedRate(1.25f, 3) prints 1.25 with count 3.
                    resultBuffer.append(strings[32] + 1 + strings[40] + (((float) value) / 100) + strings[5] + quality + strings[41] + "");
                    return;
                }
                resultBuffer.append("");
            }
            else if(!it.hasNext())
            {
                resultBuffer.append(strings[31]);
            }
            else
            {
                resultBuffer.append(strings[20]);
                for (int i = 0; it.hasNext(); i++)
                {
                    final HistogramIterationValue hi = it.next();
                    final long value = hi.getValueIteratedTo();
                    final long quality = hi.getCountAtValueIteratedTo();
                    resultBuffer.append(strings[32] + i + strings[40] + (((float) value) / 100) + strings[5] + quality + strings[41] + "");
                }
                resultBuffer.append("");
            }
        } finally {
            lock.unlock();
        }
    }

    public float getLagRatio()
    {
        // Integer division: one percent of the play time, truncated, so play times under 100 ms
        // give 0.
        final long max_percent = getTimeToPlayMS() / 100;

        if(VideoStreamingSampleResult.getGuard() != null)
            return 0;

        // Zero here would divide by zero, so the ratio is reported as 0 instead.
        if(max_percent > 0)
        {
            final long pause = getTotalPauseMS();
            log.debug(strings[6],
                    timeToPlayMS,
                    pause
                    );
            // Pause as a percentage of play time, rounded to two decimals; e.g. play 10000 ms and
            // pause 250 ms give 250 / 100 = 2.5.
            return Math.round(100.0 * (((double) pause) / (double) max_percent))/100f;
        }
        else
        {
            log.debug(strings[18], timeToPlayMS);
            return 0;
        }
    }

    public float getLagRatioWithoutBufferFill()
    {
        final long timeToPlay = getTimeToPlayMS();

        if(VideoStreamingSampleResult.getGuard() != null)
            return 0;

		// Needs more than 100 ms of play, so exactly 100 ms returns 0 here even though getLagRatio
		// computes a value for it.
		if(timeToPlay > 100)
        {
        	if(bufferFillTimeMS != null)
        	{
        		final long pause = getTotalPauseMS();
            	log.debug(strings[46],
                        timeToPlay,
                        bufferFillTimeMS,
                        pause
                        );
	            // Removes the buffer fill from the total pause and divides by a non-truncated
	            // percent; e.g. play 10050, buffer fill 50, pause 250 give 200 / 100.5, which
	            // rounds to 1.99.
	            return Math.round(100.0 * (((double)(pause - bufferFillTimeMS) / (timeToPlay/100f))))/100f;
        	}
			else
			{
	            log.debug(strings[25]);
	            // Without a buffer fill time nothing can be removed, so the plain lag ratio is
	            // returned.
	            return getLagRatio();
			}
        }
		else
		{
			log.debug(strings[12], timeToPlay);
			return 0;
		}
    }

    public Long getBufferFillTimeMS() {
        return bufferFillTimeMS;
    }

    public void setBufferFillTimeMS(Long bufferFillTimeMS) {
        this.bufferFillTimeMS = bufferFillTimeMS;
    }

    public void setPlayedTimeSeconds(float playedTimeSeconds) {
        this.playedTimeSeconds = playedTimeSeconds;
    }

    public float getPlayedTimeSeconds() {
        return playedTimeSeconds;
    }

    public Long getBufferFillLatencyMS() {
        return bufferFillLatencyMS;
    }

    public void setBufferFillLatencyMS(Long bufferFillLatencyMS) {
        this.bufferFillLatencyMS = bufferFillLatencyMS;
    }

    /**
     * Registers a bitrate with zero chunks and keeps an existing count; with the guard set, an
     * existing count is reset to zero.
     */
    public void addBitrate(Long bitrate)
    {
        String strBitrate = bitrate.toString();
        // Null bitrates throw at toString above.
        if(VideoStreamingSampleResult.getGuard() != null || !chunksPerBitrate.containsKey(strBitrate))
            chunksPerBitrate.put(strBitrate, 0L);
    }

    public void putChunksperBitrate(String bitrate, Long value)
    {
        chunksPerBitrate.put(bitrate, value);
    }


    /**
     * Adds one chunk to the bitrate and one to the running total.
     */
    public void increaseChunks(Long newBitrate)
    {
        String strBitrate = newBitrate.toString();
        Long oldValue = 0L;

        // With the guard set, the count is set to 1 rather than increased, and the total is left
        // alone.
        if(VideoStreamingSampleResult.getGuard() != null)
        {
            chunksPerBitrate.put(strBitrate, oldValue + 1);
            return;
        }

        if(chunksPerBitrate.containsKey(strBitrate))
            oldValue = chunksPerBitrate.get(strBitrate);

        chunksPerBitrate.put(strBitrate, oldValue + 1);

        // The total entry must already be in the map; otherwise unboxing the missing value throws.
        oldValue = chunksPerBitrate.get(strings[21]);
        chunksPerBitrate.put(strings[21], oldValue + 1);
    }

    /**
     * Live view of the keys; changing the map while iterating invalidates this iterator.
     */
    public Iterator<String> getChunksPerBitrateIterator()
    {
        return chunksPerBitrate.keySet().iterator();
    }

    public Long getChunksPerBitrate(String strChunk)
    {
        return chunksPerBitrate.get(strChunk);
    }

    /**
     * Share of all chunks in percent; e.g. 3 chunks at a bitrate out of a total of 4 give 75.0. A
     * missing key throws on unboxing.
     */
    public double getChunksPerBitrateInPercent(String strChunk)
    {
        return (double)100 * chunksPerBitrate.get(strChunk) / chunksPerBitrate.get(strings[21]);
    }

    /**
     * Replaces the counter object, ending any sharing with a copy made earlier.
     */
    public void setNumberOfRequests(int numberOfRequests) {
        this.numberOfRequests = new AtomicInteger(numberOfRequests);
    }

    public int getNumberOfRequestsAsInt() {
        return numberOfRequests.intValue();
    }

    /**
     * Returns the live counter, so callers can change the count through it.
     */
    public AtomicInteger getNumberOfRequests() {
        return numberOfRequests;
    }

    public void incrementNumberOfRequests() {
        numberOfRequests.incrementAndGet();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Sets start to 1, end to 0, then start back to 0, leaving both at zero before
     * setStampAndTime, which in JMeter refuses to run once either time is set.
     */
    public void setTime(final long typeInitiator, final long threadCount)
    {
        setStartTime(1);
        setEndTime(0);
        setStartTime(0);
        setStampAndTime(typeInitiator, threadCount);
    }

    /**
     * Kept in this class's own field, which the copy constructor carries over.
     */
    @Override
    public int getErrorCount()
    {
       return errorCount;
    }

    @Override
    public void setErrorCount(int newErrorCount)
    {
        errorCount = newErrorCount;
    }

    public void resetSpeedRateList()
    {
        lock.lock();
        try {
            speedRateHistogram.reset();
        } finally {
            lock.unlock();
        }
    }

    public void resetLiveOffsetList()
    {
        lock.lock();
        try {
            liveOffsetHistogram.reset();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The rate is scaled by 100 and truncated to a long, so only two decimals survive; e.g. 1.239
     * is stored as 123. Quality is the weight.
     */
    public void addSpeedRate(float relativeSpeedRate, final long quality)
    {
        lock.lock();
        try {
            speedRateHistogram.recordValueWithCount((long)(relativeSpeedRate * 100), quality);
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the percentage of relative speed rate of downloading at the configured percentile, if no sample is found, return <code>null</code>
     */
    public Long getSpeedRatePercentile()
    {
        // Read without the lock.
        long totalCount = speedRateHistogram.getTotalCount();
        // With the guard set, the sample count is returned instead of a percentile.
        if(VideoStreamingSampleResult.getGuard() != null)
            return totalCount;
        // Returns null when empty so callers can tell that no rate was recorded.
        if(totalCount > 0)
        	return speedRateHistogram.getValueAtPercentile(percentile);
        else
        	return null;
    }

    public float getTotalServerBlockingTimeMs()
    {
        return totalServerBlockingTimeMs;
    }

    public void setTotalServerBlockingTimeMs(float totalServerBlockingTimeMs)
    {
        this.totalServerBlockingTimeMs = totalServerBlockingTimeMs;
    }

    public void addLiveOffset(long value)
    {
        lock.lock();
        try {
            liveOffsetHistogram.recordValue(value);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike the speed rate percentile, there is no empty check and the value is read without the
     * lock.
     */
    public long getLiveOffsetPercentile()
    {
        return liveOffsetHistogram.getValueAtPercentile(percentile);
    }

    public int getCdnNumberOfHit()
    {
        return cdnNumberOfHit;
    }

    public void setCdnNumberOfHit(int cdnNumberOfHit)
    {
        this.cdnNumberOfHit = cdnNumberOfHit;
    }

    public int getCdnNumberOfMiss()
    {
        return cdnNumberOfMiss;
    }

    public void setCdnNumberOfMiss(int cdnNumberOfMiss)
    {
        this.cdnNumberOfMiss = cdnNumberOfMiss;
    }

    public int getNumberOfChunksSkipped()
    {
        return numberOfChunksSkipped;
    }

    public void setNumberOfChunksSkipped(int numberOfChunksSkipped)
    {
        this.numberOfChunksSkipped = numberOfChunksSkipped;
    }

    /**
     * Affects every instance at once, since the field is static.
     */
    public static void setGuard(int[] guard)
    {
        VideoStreamingSampleResult.guard = guard;
    }

    public static int[] getGuard()
    {
        return guard;
    }

    /**
     * Helper for the static table: a one-character chunk gets an extra XOR with a fixed constant
     * before decoding; longer chunks pass through unchanged.
     */
    private static char[] toChars(String part)
    {
        char[] chars = part.toCharArray();
        // Changes only the new array returned by toCharArray, not the source string.
        if(chars.length == 1) chars[0] ^= 0x35;

        return chars;
    }

    /**
     * XORs each character with the key combined with a mask that repeats every seven positions.
     */
    private static String decode(int key, char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 7)
            {
            case 0:   mask = 101; break;
            case 1:   mask =  99; break;
            case 2:   mask =   3; break;
            case 3:   mask =  76; break;
            case 4:   mask = 107; break;
            case 5:   mask =   9; break;
            default:  mask =  53; break;
            }
            // Uses the same key for every position; only the mask changes with i % 7.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        // Interned, so identical entries share one String instance.
        return new String(chars).intern();
    }

}
