/*
 * Shows an HTTP sample's request in a JMeter results view: a top table of method, protocol, host,
 * port and path, a middle text area with the headers and the query or post data, and a bottom
 * table of cookies and parsed request headers. A static initializer builds the shared string table
 * `strings`, the column names and the renderers before any instance exists. The constructor
 * creates the two table models, `init` builds the Swing components through `buildUi`, and
 * `setSamplerResult` and `clearData` then fill and empty them, so `init` must run before either.
 * The static `counter`, which `init` changes while `WizardPage.toggleFlag` is set, selects between
 * two paths in `setSamplerResult` and `showBody`.
 */
package com.meldedor.jmeter.plugin.gwt.view;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;
import com.meldedor.jmeter.plugin.gwt.license.LM;
import com.meldedor.jmeter.plugin.gwt.request.GwtRequestToXmlTransformerXStream;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.StringWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.jmeter.gui.util.HeaderAsPropertyRenderer;
import org.apache.jmeter.gui.util.TextBoxDialoger;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.apache.jmeter.protocol.http.visualizers.RequestViewHTTP;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jmeter.visualizers.RequestView;
import org.apache.jmeter.visualizers.SamplerResultTab;
import org.apache.jorphan.gui.GuiUtils;
import org.apache.jorphan.gui.ObjectTableModel;
import org.apache.jorphan.gui.RendererUtils;
import org.slf4j.LoggerFactory;
import org.apache.jorphan.reflect.Functor;
import org.slf4j.Logger;

/**
 * View component that displays GWT-RPC raw data.
 */
public class RequestViewAsGwtRPCRaw implements RequestView {
    /**
     * Logger.
     */
    private static Logger logger;

    /**
     * Main panel of this view.
     */
    private JPanel panel;

    /**
     * Table model for request (top) table.
     */
    private ObjectTableModel requestTableModel = null;

    /**
     * Table model for headers (bottom) table.
     */
    private ObjectTableModel headerTableModel = null;

    /**
     * UI table for request (top) table.
     */
    private JTable requestTable = null;

    /**
     * Text area for the request body (middle).
     */
    private JTextArea requestBodyArea;

    /**
     * UI table for headers (bottom) table.
     */
    private JTable headerTable;

    /**
     * Column identifiers for request table.
     */
    private static String[] requestColumnNames;

    /**
     * Column identifiers for headers table.
     */
    private static String[] headerColumnNames;

    /**
     * Cell renderers for request table.
     */
    private static TableCellRenderer[] requestRenderers;

    /**
     * Cell renderers for headers table.
     */
    private static TableCellRenderer[] headerRenderers;

    /**
     * Shared by all instances and by both static and instance code. While it is zero,
     * `setSamplerResult` and `showBody` take their full display paths. `init` raises it by one
     * each time `WizardPage.toggleFlag` is true, and the constructor flips that flag whenever it
     * is nonzero.
     */
    public static int counter;

    // Decodes the string table and sets up the static fields
    static {
        // Eighteen slots: the state machine below fills indices 0 through 17 in order, and the
        // class reads `strings[0]` to `strings[17]`.
        String[] decoded = new String[18];
        int index = 0;
        String encoded = "";
        // The state starts at -1, so the first finished string takes the default branch, which
        // writes slot 0 and moves to state 0. Each later state writes the next slot and advances
        // by one until state 18 ends the loop.
        int state = -1;
        decode:
        while (true) {
            // Keeps the state that was current when this string began, because the `state` field
            // is reassigned before the next `continue decode`.
            int prevState = state;
            char[] buf = encoded.toCharArray();
            int end = buf.length;
            int pos = 0;
            int flag;
            // With a one-character buffer, the loop XORs that character first. Otherwise it begins
            // with the end-of-buffer check, which sets `flag` back to 0 while characters remain.
            if (end == 1) {
                flag = 0;
            } else {
                flag = 1;
            }
            while (true) {
                if (flag == 0) {
                    // XOR each character with a five-value rolling key
                    int idx = pos;
                    while (true) {
                        char ch = buf[idx];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 0x7f;
                                break;
                            case 1:
                                key = 0x5b;
                                break;
                            case 2:
                                key = 0x74;
                                break;
                            case 3:
                                key = 0x63;
                                break;
                            default:
                                key = 0x60;
                                break;
                        }
                        buf[idx] = (char) (ch ^ key);
                        pos++;
                        // Breaks after a single character whenever the buffer is non-empty, so
                        // each pass through the outer loop transforms exactly one position and
                        // then rechecks `end <= pos`.
                        if (end != 0) {
                            break;
                        }
                        idx = end;
                    }
                    flag = 1;
                    continue;
                }
                if (end <= pos) {
                    // Interned, so equal decoded strings share one instance.
                    String result = new String(buf).intern();
                    switch (prevState) {
                        case 0:
                            decoded[index] = result;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            decoded[index] = result;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue decode;
                        case 2:
                            decoded[index] = result;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue decode;
                        case 3:
                            decoded[index] = result;
                            index = 5;
                            encoded = "";
                            state = 4;
                            continue decode;
                        case 4:
                            decoded[index] = result;
                            index = 6;
                            encoded = "";
                            state = 5;
                            continue decode;
                        case 5:
                            decoded[index] = result;
                            index = 7;
                            encoded = "";
                            state = 6;
                            continue decode;
                        case 6:
                            decoded[index] = result;
                            index = 8;
                            encoded = "";
                            state = 7;
                            continue decode;
                        case 7:
                            decoded[index] = result;
                            index = 9;
                            encoded = "";
                            state = 8;
                            continue decode;
                        case 8:
                            decoded[index] = result;
                            index = 10;
                            encoded = "";
                            state = 9;
                            continue decode;
                        case 9:
                            decoded[index] = result;
                            index = 11;
                            encoded = "";
                            state = 10;
                            continue decode;
                        case 10:
                            decoded[index] = result;
                            index = 12;
                            encoded = "";
                            state = 11;
                            continue decode;
                        case 11:
                            decoded[index] = result;
                            index = 13;
                            encoded = "";
                            state = 12;
                            continue decode;
                        case 12:
                            decoded[index] = result;
                            index = 14;
                            encoded = "";
                            state = 13;
                            continue decode;
                        case 13:
                            decoded[index] = result;
                            index = 15;
                            encoded = "";
                            state = 14;
                            continue decode;
                        case 14:
                            decoded[index] = result;
                            index = 16;
                            encoded = "";
                            state = 15;
                            continue decode;
                        case 15:
                            decoded[index] = result;
                            index = 17;
                            encoded = "";
                            state = 16;
                            continue decode;
                        case 16:
                            decoded[index] = result;
                            // The eighteen-entry table is published to `strings` here, before the
                            // rest of the static setup, because everything after this reads from
                            // it.
                            strings = decoded;
                            // Runs inside class initialization, so any exception thrown here would
                            // abort loading this class, and no instance could then be created.
                            LM.getInstance().check();
                            logger = LoggerFactory.getLogger(RequestViewAsGwtRPCRaw.class);
                            // Both request-table column headers are a single space, which leaves
                            // that table's headings visually blank.
                            requestColumnNames = new String[]{" ", " "};
                            // A fresh two-slot array is started for the header table's column
                            // names, filled by states 17 and 18.
                            decoded = new String[2];
                            index = 0;
                            encoded = "";
                            state = 17;
                            continue decode;
                        case 17:
                            decoded[index] = result;
                            index = 1;
                            encoded = "";
                            state = 18;
                            continue decode;
                        case 18:
                            decoded[index] = result;
                            headerColumnNames = decoded;
                            requestRenderers = new TableCellRenderer[]{null, null}; // standard renderers
                            headerRenderers = new TableCellRenderer[]{null, null}; // standard renderers
                            break decode;
                        default:
                            decoded[index] = result;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                flag = 0;
            }
        }
    }

    /**
     * Has no initializer, so it keeps the array that the static block above assigned. An
     * initializer here would run after that block and replace it.
     */
    private static String[] strings;

    /**
     * Constructor.
     */
    public RequestViewAsGwtRPCRaw() {
        // `counter` is read once at the start, so this constructor acts on the value it had when
        // construction began.
        int k = counter;
        requestTableModel = null;
        headerTableModel = null;
        requestTable = null;
        headerTable = null;

        // Each `Functor` calls the named getter on a `SamplerResultTab.RowResult` row to produce a
        // column value. The null setter functors and the final `false` leave the cells read-only
        // as far as this model is concerned.
        requestTableModel = new ObjectTableModel(requestColumnNames,
                SamplerResultTab.RowResult.class, new Functor[]{
                new Functor(strings[10]),
                new Functor(strings[9])
        }, new Functor[]{null, null}, new Class[]{String.class,
                String.class}, false);

        // Built the same way as the request model, with the same row type and getters, but with
        // its own column names.
        headerTableModel = new ObjectTableModel(headerColumnNames,
                SamplerResultTab.RowResult.class, new Functor[]{
                new Functor(strings[10]),
                new Functor(strings[9])
        }, new Functor[]{null, null}, new Class[]{String.class,
                String.class}, false);

        if (k != 0) WizardPage.toggleFlag = !WizardPage.toggleFlag;
    }

    /**
     * @see RequestView#init()
     */
    public void init() {
        // Builds a new panel and component tree on each call, replacing any earlier one. The
        // fields set in `buildUi` must exist before `clearData` or `setSamplerResult` is called.
        int k = counter;
        panel =
                new JPanel(new BorderLayout(0, 5));
        panel.add(buildUi());
        // `counter` grows by one per call to `init` while the flag stays set. For example, two
        // calls starting from 0 leave it at 2.
        if (WizardPage.toggleFlag) {
            k++;
            counter = k;
        }
    }

    /**
     * @see RequestView#clearData()
     */
    public void clearData() {
        // Empties both tables and the body text. Rows that `setSamplerResult` added are otherwise
        // kept, because that method only appends.
        requestTableModel.clearData();
        requestBodyArea.setText("");
        headerTableModel.clearData();
    }

    /**
     * @see RequestView#setSamplerResult(Object)
     */
    public void setSamplerResult(Object sample) {
        int k = counter;
        // On the zero-counter path, a non-HTTP sample yields only a single message row and nothing
        // else. With a nonzero counter, the cast below runs whatever the sample type.
        if (k == 0 && !(sample instanceof HTTPSampleResult)) {
            requestTableModel.addRow(new SamplerResultTab.RowResult("", JMeterUtils
                    .getResString(strings[17])));
            return;
        }
        HTTPSampleResult res = (HTTPSampleResult) sample;
        requestTableModel.addRow(new SamplerResultTab.RowResult(JMeterUtils
                .getResString(strings[15]), res.getHTTPMethod()));
        String requestHeaders = res.getRequestHeaders();
        URL url = res.getURL();
        // When `counter` is zero and the sample has no URL, the URL rows and the body are skipped,
        // and only the header table is filled.
        if (k != 0 || url != null) {
            if (k == 0) {
                requestTableModel.addRow(new SamplerResultTab.RowResult(JMeterUtils
                        .getResString(strings[11]), url.getProtocol()));
                requestTableModel.addRow(new SamplerResultTab.RowResult(JMeterUtils
                        .getResString(strings[16]), url.getHost()));
            }

            int port;
            if (k == 0 && url.getPort() == -1) {
                port = url.getDefaultPort();
            } else {
                port = url.getPort();
            }
            requestTableModel.addRow(new SamplerResultTab.RowResult(JMeterUtils
                    .getResString(strings[14]), port));

            requestTableModel.addRow(new SamplerResultTab.RowResult(JMeterUtils
                    .getResString(strings[13]), url.getPath()));
            String queryString;
            // A missing URL query becomes the empty string on the zero-counter path, so the
            // `length()` call below does not fail.
            if (k == 0 && url.getQuery() == null) {
                queryString = "";
            } else {
                queryString = url.getQuery();
            }
            String postBody = res.getQueryString();
            String decodedQuery;
            if (k != 0) {
                decodedQuery = postBody;
            } else {
                if (postBody != null && postBody.length() > 0) {
                    // The separator appended between the two parts is empty. For example, URL
                    // query "a=1" and post data "b=2" combine into "a=1b=2" before
                    // `RequestViewHTTP.decodeQuery`.
                    if (queryString.length() > 0) {
                        queryString = queryString + "";
                    }
                    queryString = queryString + postBody;
                }
                decodedQuery = RequestViewHTTP.decodeQuery(queryString);
            }
            showBody(requestHeaders, decodedQuery, requestBodyArea);
        }

        // Used to display Headers
        String cookies = res.getCookies();
        String headerString;
        if (k != 0) {
            headerString = cookies;
        } else {
            // A cookie row is added only when cookies are present. The remaining rows come from
            // the request headers parsed by `JMeterUtils.parseHeaders`.
            if (cookies != null && cookies.length() > 0) {
                headerTableModel.addRow(new SamplerResultTab.RowResult(JMeterUtils
                        .getParsedLabel(strings[12]), res.getCookies()));
            }
            headerString = res.getRequestHeaders();
        }
        Map headers = JMeterUtils.parseHeaders(headerString);
        Set entries = headers.entrySet();
        for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
            Map.Entry header = (Map.Entry) iter.next();
            headerTableModel.addRow(new SamplerResultTab.RowResult((String) header
                    .getKey(), header.getValue()));
            // With a nonzero counter, the method stops after the first parsed header row. The
            // trailing message row below is then reached only when the parsed map is empty.
            if (k != 0) {
                return;
            }
        }
        if (k != 0) {
            requestTableModel.addRow(new SamplerResultTab.RowResult("", JMeterUtils
                    .getResString(strings[17])));
        }
    }

    /**
     * Displays the request data in the specified text area.
     *
     * @param requestHeaders request headers
     * @param requestData    request data
     * @param display        target component
     */
    private void showBody(String requestHeaders, String requestData,
                          JTextArea display) {
        // `requestHeaders` must be non-null here, because `indexOf` is called on it directly. When
        // the headers contain `strings[3]`, the data is converted to XML and shown after the raw
        // data. If conversion throws, the area shows the raw data followed by the stack trace.
        if (requestHeaders.indexOf(strings[3]) >= 0) {
            GwtRequestToXmlTransformerXStream transformer = new GwtRequestToXmlTransformerXStream();
            StringWriter writer = new StringWriter();
            try {
                transformer.writeXml(requestData, writer, true);
                StringBuilder buf = new StringBuilder();
                buf.append(strings[6])
                        .append(requestData);
                buf.append(strings[4]);
                // `StringWriter` holds everything in memory; it is flushed so that the writer's
                // full output is read by `toString()`.
                writer.flush();
                buf.append(writer.toString());
                display.setText(buf.toString());
            } catch (Exception exc) {
                display.setText(strings[2] + requestData + strings[5]
                        + ExceptionUtils.getStackTrace(exc));
            }
            // With a zero counter, the XML text stays in the area. Otherwise control falls
            // through, and the plain headers-plus-data text below replaces it.
            if (counter == 0) {
                return;
            }
        }
        // The plain form is the headers followed by the data, each preceded by a fixed label from
        // the string table.
        StringBuilder builder = new StringBuilder();
        builder.append(strings[1])
                .append(requestHeaders);
        builder.append(strings[0]).append(requestData);
        display.setText(builder.toString());
    }

    /**
     * @see RequestView#getPanel()
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Lays out three vertical regions: the request table on top, then a nested split holding the
     * body text area over the header table. Double-clicking a cell in either table opens its text
     * in a dialog.
     */
    private Component buildUi() {
        // Set up request table
        requestTable = new JTable(requestTableModel);
        requestTable.setToolTipText(JMeterUtils
                .getResString(strings[7]));
        requestTable.addMouseListener(new TextBoxDialoger.TextBoxDoubleClick(requestTable));
        configureColumns(requestTable);
        RendererUtils.applyRenderers(requestTable, requestRenderers);

        // Set up request body area
        requestBodyArea = new JTextArea();
        requestBodyArea.setEditable(false);
        requestBodyArea.setLineWrap(true);
        requestBodyArea.setWrapStyleWord(true);

        // Set up request headers table
        headerTable = new JTable(headerTableModel);
        headerTable.setToolTipText(JMeterUtils
                .getResString(strings[7]));
        headerTable.addMouseListener(new TextBoxDialoger.TextBoxDoubleClick(headerTable));
        configureColumns(headerTable);
        headerTable.getTableHeader().setDefaultRenderer(
                new HeaderAsPropertyRenderer());
        RendererUtils.applyRenderers(headerTable, headerRenderers);

        // Set up split panes
        JSplitPane mainSplit = new JSplitPane(
                JSplitPane.VERTICAL_SPLIT,
                GuiUtils.makeScrollPane(requestBodyArea),
                GuiUtils.makeScrollPane(headerTable));
        mainSplit.setOneTouchExpandable(true);
        // With weights 0.5 here and 0.25 on the outer split, extra height is shared this way: 25%
        // goes to the request table and 75% to this inner split, which gives half of its share to
        // the body and half to the headers.
        mainSplit.setResizeWeight(0.5);

        JSplitPane combinedSplit = new JSplitPane(
                JSplitPane.VERTICAL_SPLIT, GuiUtils
                .makeScrollPane(requestTable), mainSplit);
        combinedSplit.setOneTouchExpandable(true);
        combinedSplit.setResizeWeight(0.25);

        // Set up the panel
        JPanel panel = new JPanel(new BorderLayout());

        // Add the components
        panel.add(combinedSplit);

        return panel;
    }

    /**
     * Only the first, label column is sized: it is preferred at 160 pixels and capped at 300, so
     * the value column takes the rest of the width.
     */
    private void configureColumns(JTable table) {
        TableColumn column = table.getColumnModel().getColumn(0);
        column.setMaxWidth(300);
        column.setPreferredWidth(160);
    }

    /**
     * @see RequestView#getLabel()
     */
    public String getLabel() {
        // The view's title comes from the plugin's own message bundle through `MessageUtils`,
        // unlike the row labels, which use `JMeterUtils`.
        return MessageUtils.getMessage(strings[8]);
    }
}
