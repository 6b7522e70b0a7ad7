package gui.swing.selection;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import manager.DataManagerFactory;

/**
 * A tree of the .java files under a root directory, with a check box per
 * file that a click (or the space bar) ticks or unticks. The tree posts
 * itself on the event bus whenever it is rebuilt or a box changes.
 */
public class SPESTCheckboxFileTree extends JTree {
	private final Set<File> selectedFiles = new HashSet<>();

	/**
	 * An empty tree.
	 */
	public SPESTCheckboxFileTree() {
		super(new DefaultTreeModel(null));
		setCellRenderer(new CheckboxRenderer());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				toggle(getPathForLocation(e.getX(), e.getY()));
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE) {
					toggle(getSelectionPath());
				}
			}
		});
	}

	/**
	 * Shows the .java files under the given directory, none ticked.
	 * 
	 * @param rootDirectory
	 *            The directory to show; anything else gives an empty tree
	 */
	public void setRootDirectory(File rootDirectory) {
		selectedFiles.clear();
		setModel(new DefaultTreeModel(rootDirectory != null
				&& rootDirectory.isDirectory() ? build(rootDirectory) : null));
		for (int row = 0; row < getRowCount(); row++) {
			expandRow(row);
		}
		DataManagerFactory.getEventBus().post(this);
	}

	/**
	 * @return The ticked files
	 */
	public Set<File> getSelectedFiles() {
		return new HashSet<>(selectedFiles);
	}

	/**
	 * Ticks or unticks a file of the tree.
	 */
	public void setFileSelected(File file, boolean selected) {
		if (selected ? selectedFiles.add(file) : selectedFiles.remove(file)) {
			repaint();
			DataManagerFactory.getEventBus().post(this);
		}
	}

	private void toggle(TreePath path) {
		if (path != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
					.getLastPathComponent();
			if (!node.getAllowsChildren()) {
				File file = (File) node.getUserObject();
				setFileSelected(file, !selectedFiles.contains(file));
			}
		}
	}

	/**
	 * @return The node of a directory holding .java files (the root always),
	 *         or of a .java file; null otherwise
	 */
	private static DefaultMutableTreeNode build(File directory) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(directory);
		File[] children = directory.listFiles();
		if (children == null) {
			return node;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isHidden() || Files.isSymbolicLink(child.toPath())) {
				continue;
			}
			if (child.isDirectory()) {
				DefaultMutableTreeNode childNode = build(child);
				if (childNode.getChildCount() > 0) {
					node.add(childNode);
				}
			} else if (child.getName().endsWith(".java")) {
				node.add(new DefaultMutableTreeNode(child, false));
			}
		}
		return node;
	}

	/**
	 * Draws a file as a check box and a directory as usual.
	 */
	private class CheckboxRenderer extends DefaultTreeCellRenderer {
		private final JCheckBox checkBox = new JCheckBox();

		CheckboxRenderer() {
			checkBox.setMargin(new Insets(0, 0, 0, 0));
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, selected,
					expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			File file = (File) node.getUserObject();
			if (node.getAllowsChildren()) {
				setText(node.isRoot() ? file.getPath() : file.getName());
				return this;
			}
			checkBox.setText(file.getName());
			checkBox.setFont(getFont());
			checkBox.setSelected(selectedFiles.contains(file));
			checkBox.setOpaque(selected);
			checkBox.setBackground(getBackgroundSelectionColor());
			checkBox.setForeground(selected ? getTextSelectionColor()
					: getTextNonSelectionColor());
			return checkBox;
		}
	}
}
