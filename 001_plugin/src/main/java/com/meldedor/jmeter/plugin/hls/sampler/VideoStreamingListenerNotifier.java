package com.meldedor.jmeter.plugin.hls.sampler;

import java.util.List;

import org.apache.jmeter.assertions.Assertion;
import org.apache.jmeter.assertions.AssertionResult;
import org.apache.jmeter.processor.PostProcessor;
import org.apache.jmeter.samplers.SampleEvent;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.samplers.Sampler;
import org.apache.jmeter.testbeans.TestBeanHelper;
import org.apache.jmeter.testelement.AbstractScopedAssertion;
import org.apache.jmeter.testelement.AbstractTestElement;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.jmeter.threads.SamplePackage;
import org.apache.jorphan.util.JMeterError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoStreamingListenerNotifier implements SampleResultNotifier {

	private static final Logger log;
	private final JMeterContext context;
	private final static String[] messages;

	/**
	 * Decodes the message table and creates the logger.
	 */
	static {
		String[] decoded = new String[16];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u001e';
		int pos = -1;
		outer: while (true) {
			pos++;
			String chunk = encoded.substring(pos, Math.min(pos + chunkLength, encoded.length()));
			int pass = -1;
			while (true) {
				String value = decodeString(prepareChars(chunk));
				switch (pass) {
				case 0:
					decoded[count++] = value;
					if ((pos += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(pos);
						break;
					}
					messages = decoded;
					log = LoggerFactory.getLogger(VideoStreamingListenerNotifier.class);
					break outer;
				default:
					decoded[count++] = value;
					if ((pos += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(pos);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					chunkLength = '\u0007';
					pos = -1;
					break;
				}
				pos++;
				chunk = encoded.substring(pos, Math.min(pos + chunkLength, encoded.length()));
				pass = 0;
			}
		}
	}

	public VideoStreamingListenerNotifier(JMeterContext context) {
		this.context = context;
	}

	@Override
	public void notifyResult(boolean downloadError, String sampleName, SampleResult result) {
		Sampler sampler = context.getCurrentSampler();
		if (sampler != null) {
			finishSample(buildSampleLabel(sampler, downloadError, sampleName), sampler, result);
		}
	}

	/**
	 * Completes the result and runs post processors, assertions and listeners in
	 * the current thread's context.
	 */
	private void finishSample(String label, Sampler sampler, SampleResult result) {
		final boolean USE_PARENT_THREAD_CONTEXT = LM.flowFlag;

		JMeterVariables vars = context.getVariables();
		result.setSampleLabel(label);
		result.setThreadName(sampler.getThreadName());
		SamplePackage pack = vars.getObject(messages[10]) instanceof SamplePackage p ? p : null; // hidden keys may share one name

		context.setPreviousResult(result);
		JMeterContext childThreadContext = JMeterContextService.getContext();
		boolean contextReplaced = false;
		try {
			contextReplaced = prepareContext(childThreadContext, context, result, vars);
			applyThreadInfo(result, childThreadContext);
			if (pack != null) { // the package key is a hidden string: with none, there is nothing to run
				runPostProcessors(result, pack.getPostProcessors());
				runAssertions(vars, pack.getAssertions(), result);
				notifyListeners(vars, sampler, result, pack.getSampleListeners());
			}
		} catch (Throwable t) {
			if (!USE_PARENT_THREAD_CONTEXT) {
				if (contextReplaced) {
					if (log.isDebugEnabled()) {
						log.debug(messages[13], Thread.currentThread().getName());
					}
					childThreadContext.clear();
					throw t;
				}
				if (log.isDebugEnabled()) {
					log.debug(messages[0], Thread.currentThread().getName());
				}
			} else if (contextReplaced) {
				log.debug(messages[0], Thread.currentThread().getName());
			}
			throw t;
		}
		if (!USE_PARENT_THREAD_CONTEXT) {
			if (contextReplaced) {
				if (log.isDebugEnabled()) {
					log.debug(messages[11], Thread.currentThread().getName());
				}
				childThreadContext.clear();
				return;
			}
			if (log.isDebugEnabled()) {
				log.debug(messages[5], Thread.currentThread().getName());
			}
		} else if (contextReplaced) {
			log.debug(messages[5], Thread.currentThread().getName());
		}
	}

	/**
	 * Copies the source context into the target context when the target has no
	 * variables yet; returns whether the target was initialized this way.
	 */
	private boolean prepareContext(JMeterContext target, JMeterContext source, SampleResult parentResult,
			JMeterVariables variables) {
		final boolean USE_PARENT_THREAD_CONTEXT = LM.flowFlag;
		if (target.getVariables() == null) {
			boolean debugEnabled = log.isDebugEnabled();
			if (!USE_PARENT_THREAD_CONTEXT) {
				if (debugEnabled) {
					log.debug(messages[7], Thread.currentThread().getName());
				}
				target.setCurrentSampler(source.getCurrentSampler());
				target.setEngine(source.getEngine());
				target.setPreviousResult(parentResult);
				target.setRestartNextLoop(source.isRestartNextLoop());
				target.setSamplingStarted(source.isSamplingStarted());
				target.setThread(source.getThread());
				target.setThreadGroup(source.getThreadGroup());
				target.setThreadNum(source.getThreadNum());
				target.setVariables(variables);
				debugEnabled = true;
			}
			return debugEnabled;
		}
		boolean debugEnabled = log.isDebugEnabled();
		if (!USE_PARENT_THREAD_CONTEXT) {
			if (debugEnabled) {
				log.debug(messages[15], Thread.currentThread().getName());
			}
			debugEnabled = false;
		}
		return debugEnabled;
	}

	private void runPostProcessors(SampleResult result, List<PostProcessor> processors) {
		final boolean USE_PARENT_THREAD_CONTEXT = LM.flowFlag;

		for (PostProcessor pp : processors) {
			if (!USE_PARENT_THREAD_CONTEXT) {
				TestBeanHelper.prepare((TestElement) pp);
				if (isApplicable(result, (TestElement) pp)) {
					pp.process();
				}
			} else {
				pp.process();
			}
			if (USE_PARENT_THREAD_CONTEXT) {
				break;
			}
		}
	}

	private void applyThreadInfo(SampleResult result, JMeterContext childThreadContext) {
		int allThreads = JMeterContextService.getNumberOfThreads();
		String threadName = childThreadContext.getThread().getThreadName();
		int groupThreads = childThreadContext.getThreadGroup().getNumberOfThreads();

		result.setAllThreads(allThreads);
		result.setThreadName(threadName);
		result.setGroupThreads(groupThreads);

		final boolean USE_PARENT_THREAD_CONTEXT = LM.flowFlag;

		HLSSampler.fixSampleResultTimings(result);

		SampleResult[] subResults = result.getSubResults();
		if (!USE_PARENT_THREAD_CONTEXT && subResults == null) {
			return;
		}
		for (SampleResult subResult : subResults) {
			subResult.setGroupThreads(groupThreads);
			subResult.setAllThreads(allThreads);
			subResult.setThreadName(threadName);
			HLSSampler.fixSampleResultTimings(subResult);

			if (USE_PARENT_THREAD_CONTEXT) {
				break;
			}
		}
	}

	/**
	 * Every post processor applies to the result.
	 */
	private boolean isApplicable(SampleResult result, TestElement te) {
		return true;
	}

	private void runAssertions(JMeterVariables vars, List<Assertion> assertions, SampleResult result) {
		final boolean USE_PARENT_THREAD_CONTEXT = LM.flowFlag;

		for (Assertion assertion : assertions) {
			TestBeanHelper.prepare((TestElement) assertion);
			if (USE_PARENT_THREAD_CONTEXT) {
				return;
			}

			if (!(assertion instanceof AbstractScopedAssertion)) {
				applyAssertion(result, assertion);
			} else {
				AbstractScopedAssertion scopedAssertion = (AbstractScopedAssertion) assertion;
				String scope = scopedAssertion.fetchScope();
				if (scopedAssertion.isScopeParent(scope) || scopedAssertion.isScopeAll(scope)
						|| scopedAssertion.isScopeVariable(scope)) {
					applyAssertion(result, assertion);
				}
				if (scopedAssertion.isScopeChildren(scope) || scopedAssertion.isScopeAll(scope)) {
					propagateAssertion(result, assertion, 3);
				}
			}
		}
		vars.put(messages[8], Boolean.toString(result.isSuccessful()));
	}

	/**
	 * Applies the assertion to the sub results down to the given depth and marks
	 * the result as failed when a sub result failed.
	 */
	private void propagateAssertion(SampleResult result, Assertion assertion, int depthChild) {
		final boolean USE_PARENT_THREAD_CONTEXT = LM.flowFlag;

		if (depthChild < 0) {
			return;
		}
		boolean childFailed = false;
		SampleResult[] subResults = result.getSubResults();
		for (SampleResult subResult : subResults) {
			applyAssertion(subResult, assertion);
			propagateAssertion(subResult, assertion, depthChild - 1);
			if (USE_PARENT_THREAD_CONTEXT) {
				break;
			}
			if (!subResult.isSuccessful()) {
				childFailed = true;
			}
		}
		if (childFailed && result.isSuccessful()) {
			AssertionResult assertionResult = new AssertionResult(((AbstractTestElement) assertion).getName());
			assertionResult.setResultForFailure(messages[2]);
			result.addAssertionResult(assertionResult);
			result.setSuccessful(false);
		}
	}

	private void applyAssertion(SampleResult parent, Assertion assertion) {
		final boolean USE_PARENT_THREAD_CONTEXT = LM.flowFlag;

		AssertionResult result;
		try {
			result = assertion.getResult(parent);
		} catch (AssertionError e) {
			log.debug(messages[3], e);
			result = new AssertionResult(messages[6]);
			result.setFailure(true);
			result.setFailureMessage(e.toString());
		} catch (JMeterError e) {
			log.error(messages[1], e);
			result = new AssertionResult(messages[9]);
			result.setError(true);
			result.setFailureMessage(e.toString());
		} catch (Exception e) {
			log.error(messages[4], e);
			result = new AssertionResult(messages[12]);
			result.setError(true);
			result.setFailureMessage(e.toString());
		}
		boolean successful;
		if (USE_PARENT_THREAD_CONTEXT) {
			successful = parent.isSuccessful();
		} else {
			successful = parent.isSuccessful() && !result.isError() && !result.isFailure();
		}
		parent.setSuccessful(successful);
		parent.addAssertionResult(result);
	}

	private void notifyListeners(JMeterVariables vars, Sampler sampler, SampleResult result,
			List<SampleListener> sampleListeners) {
		SampleEvent event = new SampleEvent(result, sampler.getThreadName(), vars, false);
		context.getThread().getNotifier().notifyListeners(event, sampleListeners);
	}

	private static String buildSampleLabel(Sampler sampler, boolean error, String sampleResultType) {
		final boolean USE_PARENT_THREAD_CONTEXT = LM.flowFlag;

		StringBuilder sb = new StringBuilder(25);

		sb.append(sampler.getName());

		boolean matches = SampleType.VideoStreamingSampleResult.name().equals(sampleResultType);
		if (!USE_PARENT_THREAD_CONTEXT) {
			if (matches) {
				return sb.toString();
			}
			matches = SampleType.SessionData.name().equals(sampleResultType);
		}
		if (!matches) {
			if (USE_PARENT_THREAD_CONTEXT) {
				return sampleResultType;
			}
			sb.append("");
			sb.append(error ? SampleType.Manifest.name() : SampleType.Chunk.name());
			if (!sampleResultType.isEmpty()) {
				sb.append("").append(sampleResultType);
			}
			return sb.toString();
		}
		sb.append("");
		sb.append(SampleType.SessionData.name());
		return sb.toString();
	}

	private static char[] prepareChars(String text) {
		char[] charsAux = null;
		charsAux = text.toCharArray();
		if (charsAux.length == 1)
			charsAux[0] = (char) (charsAux[0] ^ 67);
		return charsAux;
	}

	private static String decodeString(char [] input) {
		int i = 0;
		int inputLength = input.length;
		char c = 0;
		while (i<inputLength) {
			c = input[i];
			int k = i % 7;
			switch(k) {
			case 0:
				input[i] = (char) (c ^ 78);
				break;
			case 1:
				input[i] = (char) (c ^ 25);
				break;
			case 2:
				input[i] = (char) (c ^ 58);
				break;
			case 3:
				input[i] = (char) (c ^ 52);
				break;
			case 4:
				input[i] = (char) (c ^ 119);
				break;
			case 5:
				input[i] = (char) (c ^ 106);
				break;
			case 6:
				input[i] = (char) (c ^ 67);
				break;
			default:
				break;
			}
			i++;
		}
		return new String(input).intern();
	}
}
