/*
 * Shows a closing wizard page: a read-only, single-column table listing the absolute paths of a
 * set of files that an earlier step stored in the shared WizardSettings. The constructor builds
 * the description area and the table panel once. Each time the page is entered, onEnter empties
 * the table model, refills it from the settings, turns Finish on and keeps Next off. The static
 * block fills the label and column-name arrays when the class loads, before any instance is built,
 * and those strings serve as the settings key, layout constraints and a message key.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.cjw.WizardSettings;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import org.apache.jmeter.gui.util.PowerTableModel;

public class FindJarsForMissingClassesWizardStep3 extends WizardPage {
	private static final long serialVersionUID = 3692214174883346884L;
	private static final String[] columnNames;
	private static final Class<?>[] columnClasses = new Class[] { String.class };
	private PowerTableModel tableModel;
	private JTable table;
	/**
	 * labels[0] is the WizardSettings key read in onEnter, labels[1] the description text,
	 * labels[2] and labels[3] BorderLayout constraints, and labels[4] a MessageUtils key for the
	 * table border title.
	 */
	private static final String[] labels;
	
	public FindJarsForMissingClassesWizardStep3(String title, String pageName) {
		// The superclass receives pageName first and title second, the reverse of this
		// constructor's parameter order.
		super(pageName, title);

		setLayout(new BorderLayout(10, 10));

		// The anonymous subclass makes every cell non-editable, so the listed paths cannot be
		// changed in place.
		tableModel = new PowerTableModel(columnNames, columnClasses) {
			private static final long serialVersionUID = 4111741649438891280L;

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}
		};

		JTextArea description = new JTextArea(labels[1], 5, 80);
		// This preferred size replaces the one the 5-row, 80-column hint would otherwise give.
		description.setPreferredSize(new Dimension(50, 20));
		description.setEditable(false);
		add(description, labels[2]);

		// Runs after tableModel is assigned, because the JTable built there binds to that model.
		JPanel tablePanel = createTablePanel();
		add(tablePanel, labels[3]);

		setNextEnabled(false);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onEnter(List<WizardPage> path, WizardSettings settings) {
		super.onEnter(path, settings);

		// Clearing first keeps rows from piling up when the page is entered again, for example
		// after going back and then forward.
		tableModel.clearData();
		Set<File> files = (Set<File>) settings.get(labels[0]);
		for (File f : files) {
			// One row per file, in the set's iteration order; a set of three files yields three
			// rows.
			tableModel.addRow(new Object[] { f.getAbsolutePath() });
			if (LocateJarsDialog.flowGuard) {
				return;
			}
			if (LocateJarsDialog.flowGuard) {
				break;
			}
		}
		// Tells the JTable to redraw once, after the whole batch of additions.
		tableModel.fireTableDataChanged();

		setFinishEnabled(true);
		setNextEnabled(false);
	}

	public JPanel createTablePanel() {
		table = new JTable(tableModel);
		table.getTableHeader().setDefaultRenderer(new HeaderAsPropertyRenderer());
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setPreferredScrollableViewportSize(new Dimension(100, 70));

		// The table asks for 500 by 200 pixels while its viewport prefers 100 by 70, so the scroll
		// pane scrolls when the viewport is smaller than the table.
		table.setPreferredSize(new Dimension(500, 200));

		JPanel panel = new JPanel(new BorderLayout(0, 5));
		// The border title is looked up through MessageUtils with labels[4] as the key.
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), MessageUtils.getMessage(labels[4])));
		panel.add(new JScrollPane(table), labels[3]);

		return panel;
	}

	@Override
	public void saveSettings(WizardSettings settings) {
		super.saveSettings(settings);
	}

	/** Reverses the XOR applied to the stored strings, using a repeating five-value key. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 93;
				break;
			case 1:
				key = 53;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 53;
				break;
			default:
				key = 122;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// Runs once at class load, so both arrays are filled before the constructor reads them.
		labels = new String[5];
		labels[0] = decode("");
		labels[1] = decode("");
		labels[2] = decode("");
		labels[3] = decode("");
		labels[4] = decode("");
		columnNames = new String[] { decode("") };
	}
}
