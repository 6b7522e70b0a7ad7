/*
 * Builds the SPEST window and turns the user's actions into posts on the shared event bus. Both
 * directory fields post only through commit, which compares the trimmed text with the path last
 * posted. A change is therefore posted once, whether it arrives by Enter, focus loss, the chooser
 * or a button press. Each button first commits both fields and then posts its ButtonControlEvent,
 * so subscribers see the directory events before the button event.
 */
package gui.swing.generation;

import com.google.common.eventbus.EventBus;

import gui.event.ButtonControlEvent;
import gui.event.ButtonControlEvent.ButtonControl;
import gui.event.RootDirectoryChangeEvent;
import gui.event.TestDirectoryChangeEvent;
import gui.model.UserInformation;
import gui.swing.selection.SPESTCheckboxFileTree;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import manager.DataManagerFactory;

/**
 * The SPEST window: the user chooses the root and test directories, ticks
 * the files and presses Validate, Generate or Cancel. Every change is posted
 * on the event bus, where the {@link TestGeneratorHandler} listens.
 */
public class TestGeneratorFrame extends JFrame {
	private final EventBus eventBus = DataManagerFactory.getEventBus();

	private final JTextField rootField = new JTextField(30);

	private final JTextField testField = new JTextField(30);

	private final JCheckBox contractBox = new JCheckBox("Contract");

	private final SPESTCheckboxFileTree fileTree = new SPESTCheckboxFileTree();

	/** The directory paths last posted. */
	private String rootPath = "", testPath = "";

	public TestGeneratorFrame() {
		super("SPEST");
		JPanel fields = new JPanel(new GridBagLayout());
		addDirectoryRow(fields, 0, "Root directory:", rootField);
		addDirectoryRow(fields, 1, "Test directory:", testField);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		fields.add(contractBox, c);

		JPanel buttons = new JPanel();
		// Each enum constant gets a button labelled from its name, e.g. VALIDATE becomes Validate,
		// so adding a constant adds a button.
		for (ButtonControl control : ButtonControl.values()) {
			String name = control.name();
			JButton button = new JButton(name.charAt(0)
					+ name.substring(1).toLowerCase());
			button.addActionListener(e -> {
				// A path that was typed but not yet committed is posted before the button's event,
				// so that event's UserInformation matches the directories already posted.
				commit(rootField, false);
				commit(testField, false);
				eventBus.post(new ButtonControlEvent(control, getUserInformation()));
			});
			buttons.add(button);
		}

		add(fields, BorderLayout.NORTH);
		add(new JScrollPane(fileTree), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(600, 500);
		setLocationRelativeTo(null);
		// Posts the still-empty tree so subscribers hold it from the start; setRootDirectory posts
		// it again on each rebuild.
		eventBus.post(fileTree);
	}

	/**
	 * @return What the user has entered
	 */
	public UserInformation getUserInformation() {
		return new UserInformation(rootField.getText().trim(), testField
				.getText().trim(), contractBox.isSelected());
	}

	private void addDirectoryRow(JPanel panel, int row, String label,
			JTextField field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(2, 4, 2, 4);
		panel.add(new JLabel(label), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(field, c);
		// Fill and weight are reset so only the text field takes spare width and the Browse button
		// keeps its size.
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		JButton browse = new JButton("Browse...");
		panel.add(browse, c);

		// Enter forces a post even when the path is unchanged, which also rebuilds the tree for
		// the same root; losing focus posts only a change.
		field.addActionListener(e -> commit(field, true));
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commit(field, false);
			}
		});
		browse.addActionListener(e -> {
			// The chooser opens at the typed path and accepts directories only; a cancelled dialog
			// changes nothing.
			JFileChooser chooser = new JFileChooser(field.getText().trim());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				field.setText(chooser.getSelectedFile().getPath());
				commit(field, true);
			}
		});
	}

	/**
	 * Posts the field's directory if it changed (or if forced); a new root
	 * also rebuilds the tree.
	 */
	private void commit(JTextField field, boolean force) {
		String path = field.getText().trim();
		// For example, after /src has been posted, the text " /src " trims to the same path and an
		// unforced commit skips it.
		if (field == rootField && (force || !path.equals(rootPath))) {
			rootPath = path;
			eventBus.post(new RootDirectoryChangeEvent(new File(path)));
			// The tree is rebuilt after the event is posted, with no file ticked, and posts itself
			// in turn.
			fileTree.setRootDirectory(new File(path));
		} else if (field == testField && (force || !path.equals(testPath))) {
			testPath = path;
			eventBus.post(new TestDirectoryChangeEvent(new File(path)));
		}
	}

	public static void main(String[] args) {
		// Creates the handler and shows the window on the Swing event thread.
		SwingUtilities.invokeLater(() -> new TestGeneratorHandler().showFrame());
	}
}
