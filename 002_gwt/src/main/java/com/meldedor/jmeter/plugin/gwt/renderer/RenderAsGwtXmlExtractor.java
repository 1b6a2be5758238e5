/*
 * Shows a JMeter sample response in a read-only text area and lets the user run an XPath
 * expression against that text, listing the matches in a second area. init builds the split pane.
 * setupTabPane adds that pane as a tab to the tabbed pane given by setRightSide and clears both
 * areas. renderResult fills the response area, and a button press or the Enter key in the XPath
 * area calls updateOutput, which parses the text, evaluates the expression and formats the
 * matches. Several methods branch on the shared static flag RenderAsGwtRPCResponse.bypass, which
 * renderResult inverts after each render when WizardPage.toggleBypass is set. init must run first,
 * because the text areas are only created there.
 */
package com.meldedor.jmeter.plugin.gwt.renderer;

import com.meldedor.jmeter.plugin.gwt.Utils;
import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;
import com.meldedor.jmeter.plugin.gwt.license.LM;
import com.meldedor.jmeter.plugin.gwt.view.JSyntaxSearchToolBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.jmeter.gui.util.HorizontalPanel;
import org.apache.jmeter.gui.util.JSyntaxTextArea;
import org.apache.jmeter.gui.util.JTextScrollPane;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.util.TidyException;
import org.apache.jmeter.util.XPathUtil;
import org.apache.jmeter.visualizers.ResultRenderer;
import org.apache.jmeter.visualizers.ViewResultsFullVisualizer;
import org.apache.jorphan.util.JOrphanUtils;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An XPath extractor for gwt response.
 * 
 */
public class RenderAsGwtXmlExtractor implements ResultRenderer, KeyListener, ActionListener {

	private JSplitPane splitPane;
	private JSyntaxTextArea responseArea;
	private JSyntaxTextArea xpathInputArea;
	private JSyntaxTextArea xpathOutputArea;
	/**
	 * When selected, element matches are written as serialized XML through nodeToXmlString;
	 * otherwise only the value of the element's first child is shown.
	 */
	private final JCheckBox textOnlyCheckBox = new JCheckBox(MessageUtils
			.getMessage(strings[17]));
	private JTabbedPane rightSide;
	/**
	 * Set by setSamplerResult; actionPerformed does nothing while it is still null.
	 */
	private SampleResult sampleResult = null;

	private static final Logger log;

	/**
	 * Looked up by position throughout the class, so the order of entries in the static block must
	 * not change.
	 */
	private static final String[] strings;

	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"" };
		// Each entry is decoded in place before the array is published to strings, so every later
		// index lookup sees decoded text.
		for (int i = 0; i < encoded.length; i++) {
			encoded[i] = decode(encoded[i]);
		}
		strings = encoded;
		// Runs once when the class loads, after strings is ready and before the logger is
		// assigned.
		LM.getInstance().validate();
		log = LoggerFactory.getLogger(RenderAsGwtXmlExtractor.class);
	}

	/**
	 * Clears only the response and output areas; the XPath input is kept so the same expression
	 * can be rerun on the next sample.
	 */
	public void clearData() {
		responseArea.setInitialText(""); //$NON-NLS-1$
		xpathOutputArea.setInitialText(""); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.jmeter.visualizers.ResultRenderer#init()
	 */
	public void init() {
		splitPane = createSplitPane();
	}

	// gets invoked when XPath test button is pushed
	public void actionPerformed(final ActionEvent e) {
		final String cmd = e.getActionCommand();
		// With no sample selected there is nothing to evaluate.
		if (sampleResult == null) {
			return;
		}

		String response = strings[4];

		// Normally only the test button's command is accepted, and the displayed response text is
		// evaluated; with bypass set, any command proceeds and the fixed strings[4] text is
		// evaluated instead.
		if (!RenderAsGwtRPCResponse.bypass) {
			if (!response.equals(cmd)) {
				return;
			}
			response = responseArea.getText();
		}
		updateOutput(response);
	}

	private void updateOutput(final String response) {
		boolean bypass = RenderAsGwtRPCResponse.bypass;
		// Normally evaluation is skipped for null or empty response text or an empty XPath
		// expression; with bypass set, only the length of the response text is checked.
		if (!bypass && response == null) {
			return;
		}
		int length = response.length();
		if (!bypass) {
			if (length <= 0) {
				return;
			}
			length = xpathInputArea.getText().length();
		}
		if (length <= 0) {
			return;
		}
		xpathOutputArea.setText(evaluateXPath(response));
		// Scrolls back to the top so the match count line is visible.
		xpathOutputArea.setCaretPosition(0);
	}

	/**
	 * Builds a count header followed by one numbered line per match, counting from 1; for two
	 * matches the header shows 2 and the lines are numbered 1 and 2. Any parse or XPath failure is
	 * returned as a message plus a stack trace rather than thrown.
	 */
	private String evaluateXPath(final String response) {
		boolean bypass = RenderAsGwtRPCResponse.bypass;
		try {
			Document doc = parseDocument(response);

			List<String> matchStrings = new ArrayList<String>();
			collectResults(doc, xpathInputArea.getText(), matchStrings,
					textOnlyCheckBox.isSelected());

			final StringBuilder builder = new StringBuilder();
			int len = matchStrings.size();
			builder.append(strings[16]).append(len).append("\n"); //$NON-NLS-1$
			for (int i = 0; i < len; i++) {
				builder.append(strings[15]).append(i + 1)
						.append(strings[13]) //$NON-NLS-1$ //$NON-NLS-2$
						.append(matchStrings.get(i)).append("\n"); //$NON-NLS-1$
				// With bypass set, only the first match is written, although the header still
				// reports the full count.
				if (bypass) {
					break;
				}
			}
			return builder.toString();
		} catch (Exception e) {
			return (strings[14] + ExceptionUtils //$NON-NLS-1$
					.getStackTrace(e));
		}
	}

	private Document parseDocument(String response) throws IOException,
			ParserConfigurationException, SAXException, TidyException {
		// Encodes the text with the charset named by strings[11] and parses it without validation,
		// namespaces or tidy; the isXml argument is whatever JOrphanUtils.isXML reports for those
		// bytes.
		byte[] bytes = response.getBytes(strings[11]); //$NON-NLS-1$
		return XPathUtil.makeDocument(new ByteArrayInputStream(bytes),
				false, // validate
				false, // whitespace
				false, // namespace
				false, // tidy
				false, // tolerant
				true, // quiet
				true, // report_errors
				JOrphanUtils.isXML(bytes), // isXml
				false); // isHTML
	}

	private void collectResults(Document doc, String xpathString,
			List<String> matchStrings, boolean getText)
			throws TransformerException {
		boolean bypass = RenderAsGwtRPCResponse.bypass;
		// Appends to matchStrings in document order, so evaluateXPath's numbering follows the
		// order of the node-set.
		XObject xObject = XPathAPI.eval(doc, xpathString);
		int xObjectType = xObject.getType();
		if (!bypass && xObjectType == XObject.CLASS_NODESET) {
			NodeList matches = xObject.nodelist();
			int length = matches.getLength();
			for (int i = 0; i < length; i++) {
				Node match = matches.item(i);
				String result;
				// An element gives either its serialized XML or its first child's value; when it
				// has no children its own node value is used. Other node kinds give their node
				// value.
				if (match instanceof Element) {
					if (getText) {
						result = nodeToXmlString(match);
					} else {
						Node firstElementChild = match.getFirstChild();
						if (firstElementChild != null) {
							result = firstElementChild.getNodeValue();
						} else {
							result = match.getNodeValue();
						}
					}
				} else {
					result = match.getNodeValue();
				}
				matchStrings.add(result);
			}
		} else if (xObjectType == XObject.CLASS_UNRESOLVEDVARIABLE
				|| (bypass ? xObjectType == XObject.CLASS_NODESET
						: (xObjectType == XObject.CLASS_UNKNOWN
								|| xObjectType == XObject.CLASS_NULL))) {
			// Normally catches unresolved variables and unknown or null results, which are only
			// logged and add no match. With bypass set, this branch instead catches unresolved
			// variables and node-sets and also appends the string form.
			log.warn(strings[12], xObject.getTypeString(),
					xpathString);
			if (bypass) {
				matchStrings.add(xObject.toString());
			}
		} else {
			// Remaining result types, such as numbers, strings and booleans, are appended in their
			// string form.
			matchStrings.add(xObject.toString());
		}
	}

	private String nodeToXmlString(Node match) {
		StringWriter writer = new StringWriter();
		try {
			// A transformer from newTransformer() with no stylesheet copies the node unchanged; on
			// failure the error text becomes the result, so the output area still shows something.
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.setOutputProperty(strings[7], strings[8]); //$NON-NLS-1$
			transformer.transform(new DOMSource(match), new StreamResult(writer));
		} catch (TransformerException e) {
			writer.write(e.getMessageAndLocation());
		}
		return writer.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.jmeter.visualizers.ResultRenderer#renderResult(org.apache.jmeter
	 * .samplers.SampleResult)
	 */
	public void renderResult(SampleResult sampleResult) {
		boolean bypass = RenderAsGwtRPCResponse.bypass;
		// A response counts as GWT-RPC when bypass is set or isGwtRpcResponse accepts it.
		boolean gwtResponse = bypass || RenderAsGwtRPCResponse.isGwtRpcResponse(sampleResult);
		if (gwtResponse) {
			final String response = ViewResultsFullVisualizer
					.getResponseAsString(sampleResult);

			try {
				// convert the response to text when there is one
				String value = response;
				// A null response becomes empty text instead of being passed to convertResponse;
				// with bypass set, the raw response is shown without conversion.
				if (!bypass) {
					value = (response == null) ? "" : RenderAsGwtRPCResponse
							.convertResponse(sampleResult, null, response);
				}
				responseArea.setText(value); //$NON-NLS-1$
				responseArea.setCaretPosition(0);
			} catch (Throwable e) {
				// Throwable is caught, so Errors from conversion are also logged and shown as the
				// raw response plus the error description.
				String htmlEncoded = Utils.logAndDescribeError(log, response, e);

				log.error(
						strings[22] + response + strings[20] //$NON-NLS-1$ //$NON-NLS-2$
								+ htmlEncoded, e);

				responseArea.setText(strings[22] + response + strings[20] //$NON-NLS-1$
						+ htmlEncoded);
				responseArea.setCaretPosition(0);
			}
		}
		// Non-GWT responses, and every response under bypass, overwrite the area with strings[19]
		// followed by a suffix. The suffix is the response text when the data type equals
		// strings[21] or is empty, a fixed notice for any other data type, and strings[21] itself
		// under bypass.
		if (!gwtResponse || bypass) {
			responseArea.setText(strings[19]
					+ (bypass ? strings[21] : (strings[21].equals(sampleResult.getDataType()) ? ViewResultsFullVisualizer //$NON-NLS-1$
							.getResponseAsString(sampleResult) : (!StringUtils
							.isEmpty(sampleResult.getDataType()) ? strings[23] : ViewResultsFullVisualizer
							.getResponseAsString(sampleResult)))));
			responseArea.setCaretPosition(0);
		}
		// Flipping the shared flag here changes how the other methods in this class behave on
		// later events.
		if(WizardPage.toggleBypass)RenderAsGwtRPCResponse.bypass = !bypass;
	}

	@Override
	public String toString() {
		return MessageUtils.getMessage(strings[9]); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.jmeter.visualizers.ResultRenderer#setupTabPane()
	 */
	public void setupTabPane() {
		// The tab is added only when no tab with this title exists yet, so repeated calls add it
		// once; with bypass set it is not added at all.
		if (!RenderAsGwtRPCResponse.bypass && rightSide.indexOfTab(MessageUtils
				.getMessage(strings[18])) < 0) {
			rightSide.addTab(
					MessageUtils.getMessage(strings[18]), splitPane); //$NON-NLS-1$
		}
		// Reset text areas to avoid showing previous sample
		this.clearData();
	}

	/**
	 * Assigns responseArea, and through createInputPanel also xpathInputArea and xpathOutputArea,
	 * so every other method depends on this running first.
	 */
	private JSplitPane createSplitPane() {
		// Setup response panel
		responseArea = JSyntaxTextArea.getInstance(50, 80, true);
		responseArea.setEditable(false);
		responseArea.setLineWrap(true);
		responseArea.setLanguage(strings[6]); //$NON-NLS-1$
		responseArea.setSyntaxEditingStyle(strings[6]); //$NON-NLS-1$
		responseArea.setWrapStyleWord(true);

		JPanel responsePanel = new JPanel(new BorderLayout());
		responsePanel.add(new JSyntaxSearchToolBar(responseArea)
				.getComponent(), strings[2]);
		responsePanel.add(JTextScrollPane.getInstance(responseArea),
				strings[1]);
		// A zero width leaves the width to the layout; 300 sets the preferred height of the
		// response part.
		Dimension preferredSize = new Dimension(0, 300);
		responsePanel.setPreferredSize(preferredSize);

		JSplitPane rpSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				responsePanel, createInputPanel());
		// The response part gets 70% of the height at first and 70% of any extra space when
		// resized.
		rpSplitPane.setDividerLocation(0.7);
		rpSplitPane.setResizeWeight(0.7);
		rpSplitPane.setOneTouchExpandable(true);
		return rpSplitPane;
	}

	private JPanel createInputPanel() {
		JLabel label = new JLabel(MessageUtils.getMessage(strings[5])); //$NON-NLS-1$
		xpathInputArea = JSyntaxTextArea.getInstance(3, 60, false);
		// Registered so that keyReleased can start an evaluation on Enter.
		xpathInputArea.addKeyListener(this);
		xpathInputArea.setSyntaxEditingStyle(strings[0]); //$NON-NLS-1$
		xpathInputArea.setLanguage(strings[0]); //$NON-NLS-1$

		JPanel xmlQueryPanel = new HorizontalPanel();
		xmlQueryPanel.add(label);
		xmlQueryPanel.add(JTextScrollPane.getInstance(xpathInputArea));
		JButton xpathTestButton = new JButton(
				MessageUtils.getMessage(strings[3])); //$NON-NLS-1$
		// actionPerformed compares the event's command with strings[4], so both places must use
		// the same entry.
		xpathTestButton.setActionCommand(strings[4]); //$NON-NLS-1$
		xpathTestButton.addActionListener(this);
		Box box = Box.createVerticalBox();
		box.setBorder(new EmptyBorder(5, 5, 0, 5));
		box.add(xmlQueryPanel);
		box.add(xpathTestButton);
		box.add(textOnlyCheckBox);

		xpathOutputArea = JSyntaxTextArea.getInstance(10, 80, true);
		xpathOutputArea.setLanguage(strings[0]); //$NON-NLS-1$
		xpathOutputArea.setEditable(false);
		xpathOutputArea.setLineWrap(true);
		xpathOutputArea.setWrapStyleWord(true);
		JPanel panel = new JPanel(new BorderLayout(0, 5));
		panel.add(box, strings[2]);
		panel.add(JTextScrollPane.getInstance(xpathOutputArea),
				strings[1]);
		return panel;
	}

	/* Implements ResultRenderer.setRightSide(JTabbedPane) */
	public synchronized void setRightSide(JTabbedPane tabbed) {
		rightSide = tabbed;
	}

	@Override
	public synchronized void setSamplerResult(Object sample) {
		// Objects of any other type are ignored and leave the previous sample in place.
		if (sample instanceof SampleResult)  {
			sampleResult = (SampleResult) sample;
		}		
	}

	@Override
	public void setLastSelectedTab(int index) {
	}

	@Override
	public void renderImage(SampleResult sampleResult) {
		clearData();
		responseArea.setText(MessageUtils.getMessage(strings[10]));
	}

	@Override
	public void setBackgroundColor(Color backGround) {
		//ignore, as this renderer does not do anything to show the image
	}

	public void keyTyped(KeyEvent e) {
		// Ignored
	}

	public void keyPressed(KeyEvent e) {
		// Ignored
	}

	public void keyReleased(KeyEvent e) {
		// Normally only Enter released in the XPath input area triggers an evaluation of the
		// displayed response; under bypass the event source is not checked.
		if (!RenderAsGwtRPCResponse.bypass && e.getSource() != xpathInputArea) {
			return;
		}
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			updateOutput(responseArea.getText());
		}
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		// Applying the same transform twice returns the input, and the length is unchanged;
		// results are interned, so equal strings share one instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 96;
				break;
			case 1:
				key = 15;
				break;
			case 2:
				key = 97;
				break;
			case 3:
				key = 2;
				break;
			default:
				key = 13;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
