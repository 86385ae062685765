/*
 * Settings panel for viewer options. The constructor copies checkbox, radio pair and combo box
 * values from the user interface configuration, lays them out with MigLayout, and save writes them
 * back. Loading and saving must agree on encodings: each layout is 0 or 1, and each combo index is
 * the stored unit value. No listener is attached, so edits stay in the controls until save runs.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ViewersSettingsPanel extends SettingsPanel {
	private final JCheckBox bShowLineNumbers = new JCheckBox("Show line numbers");
	private final JCheckBox bLineWrap = new JCheckBox("Line wrap");

	/**
	 * In the structure pair, the Horizontal field is labelled Tall and saved as 0, and the
	 * Vertical field is labelled Wide and saved as 1.
	 */
	private final JRadioButton rSessionNavStructureHorizontal = new JRadioButton("Tall");
	private final JRadioButton rSessionNavStructureVertical = new JRadioButton("Wide");
	/**
	 * The sequence pair follows the same mapping: Vertical is labelled Wide and saved as 1.
	 */
	private final JRadioButton rSessionNavSequenceVertical = new JRadioButton("Wide");
	private final JCheckBox bCombineHeadersAndBodyViewers = new JCheckBox("Combine header and body viewers");
	private final JCheckBox bCombineRequestAndResponse = new JCheckBox("Combine request and response");

	/**
	 * Both combos are built in the constructor, so their items exist before the stored index is
	 * selected.
	 */
	private final JComboBox<String> cTime;
	private final JComboBox<String> cSpeed;
	private final JRadioButton rSessionNavSequenceHorizontal = new JRadioButton("Tall");

	public ViewersSettingsPanel() {
		super("Viewers");

		// Reads the configuration once, so later edits to the controls do not reach it until save.
		final UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();
		bShowLineNumbers.setSelected(uiConfig.isShowLineNumbers());
		bLineWrap.setSelected(uiConfig.isLineWrap());
		// Layout values: 0 = tall, 1 = wide
		{
			final ButtonGroup group = new ButtonGroup();
			group.add(rSessionNavStructureHorizontal);
			group.add(rSessionNavStructureVertical);
			// A stored layout other than 0 or 1, such as 2, leaves neither button selected. save
			// then writes 1, because the Horizontal button is unselected.
			rSessionNavStructureHorizontal.setSelected(uiConfig.getSessionNavStructureLayout() == 0);
			rSessionNavStructureVertical.setSelected(uiConfig.getSessionNavStructureLayout() == 1);
		}
		{
			final ButtonGroup group = new ButtonGroup();
			group.add(rSessionNavSequenceHorizontal);
			group.add(rSessionNavSequenceVertical);
			rSessionNavSequenceHorizontal.setSelected(uiConfig.getSessionNavSequenceLayout() == 0);
			rSessionNavSequenceVertical.setSelected(uiConfig.getSessionNavSequenceLayout() == 1);
		}
		bCombineHeadersAndBodyViewers.setSelected(uiConfig.isCombineHeadersAndBody());
		bCombineRequestAndResponse.setSelected(uiConfig.isCombineRequestAndResponse());

		cSpeed = new JComboBox<>();
		cSpeed.addItem("bytes / second");
		cSpeed.addItem("bits / second");
		// Item order defines the stored value: 0 is bytes per second and 1 is bits per second. An
		// out-of-range index such as 2 makes setSelectedIndex throw IllegalArgumentException.
		cSpeed.setSelectedIndex(uiConfig.getUnitsSpeed());
		cTime = new JComboBox<>();
		cTime.addItem("minutes and seconds");
		cTime.addItem("milliseconds");
		// Index 0 is minutes and seconds and 1 is milliseconds. Inserting an item before these
		// would shift the meaning of saved values.
		cTime.setSelectedIndex(uiConfig.getUnitsTime());

		// The layout has three columns (label, fill, and a growing fill) and wraps after each row
		// of three cells.
		final JPanel panel = new JPanel(new MigLayout("wrap, fillx, ins 0", "[label][fill][fill,grow]", "[]u[]"));
		// skip leaves the label column empty and span fills the rest of the row.
		panel.add(bCombineHeadersAndBodyViewers, "skip, span");
		panel.add(bCombineRequestAndResponse, "skip, span");
		// Each layout row holds a label, the Tall button and the Wide button, one per column.
		panel.add(new JLabel("Structure view layout:"));
		panel.add(rSessionNavStructureHorizontal);
		panel.add(rSessionNavStructureVertical);
		panel.add(new JLabel("Sequence view layout:"));
		panel.add(rSessionNavSequenceHorizontal);
		panel.add(rSessionNavSequenceVertical);
		FormUtils.addSeparator(panel);
		panel.add(bShowLineNumbers, "skip, span");
		panel.add(bLineWrap, "skip, span");
		FormUtils.addSeparator(panel);
		panel.add(new JLabel("Speed:"));
		// The combo spans the remaining columns after its label.
		panel.add(cSpeed, "span");
		panel.add(new JLabel("Time:"));
		panel.add(cTime, "span");
		add(panel);
	}

	/**
	 * Builds the panel on its own and runs the test method it inherits.
	 */
	public static void main(String[] args) {
		new ViewersSettingsPanel().test();
	}

	@Override
	public boolean save() {
		final UserInterfaceConfiguration uiConfig = ctx.getConfiguration().getUserInterfaceConfiguration();
		uiConfig.setShowLineNumbers(bShowLineNumbers.isSelected());
		uiConfig.setLineWrap(bLineWrap.isSelected());
		// Encodes each radio pair as 0 when the Tall button is selected and 1 otherwise.
		uiConfig.setSessionNavStructureLayout((rSessionNavStructureHorizontal.isSelected() ? 0 : 1));
		uiConfig.setSessionNavSequenceLayout((rSessionNavSequenceHorizontal.isSelected() ? 0 : 1));
		uiConfig.setCombineHeadersAndBody(bCombineHeadersAndBodyViewers.isSelected());
		uiConfig.setCombineRequestAndResponse(bCombineRequestAndResponse.isSelected());
		// Stores each selected index directly, using the same item order as when loading.
		uiConfig.setUnitsSpeed(cSpeed.getSelectedIndex());
		uiConfig.setUnitsTime(cTime.getSelectedIndex());
		// Returns true unconditionally, because nothing here is validated before writing.
		return true;
	}
}
