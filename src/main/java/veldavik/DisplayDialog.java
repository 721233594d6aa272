/*
 * Shows a sequence of HTML pages in a dialog, one at a time, and closes it after the last page.
 * showDialog stores the list of HTML strings, and createGui builds one non-editable HTML pane per
 * string inside a CardLayout. A mouse click or Enter on the current page calls displayNextImage,
 * which flips to the next card and disposes the dialog once no page is left. Dragging a page moves
 * the whole dialog, using mMouseClickPoint, which the drag listeners share. A dialog built without
 * a title, or with a null title, is undecorated.
 */
package veldavik;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.html.HTMLDocument;

public class DisplayDialog extends JDialog {

	/**
	 * Each string is HTML content for one page; instructionTextAreas holds the matching panes in
	 * the same order, so both are indexed by card position.
	 */
	private List<String> imagesToDisplay = new ArrayList<String>();
	private List<JEditorPane> instructionTextAreas = new ArrayList<JEditorPane>();

	/**
	 * Index of the card to show next; it starts at 1 because card 0 is already visible when the
	 * dialog opens.
	 */
	private int nextImageIndex = 1;
	private int x = 0;
	private int y = 0;
	private int width;
	private int height;
	private CardLayout cardLayout;

	boolean undecorated = false;

	/**
	 * Press point in pane coordinates while a drag is in progress, and null otherwise.
	 */
	private Point mMouseClickPoint = null;
	private String dialogTitle = null;

	private ScriptRunner scriptRunner = null;


	public ScriptRunner getScriptRunner() {
		return scriptRunner;
	}


	public void setScriptRunner(ScriptRunner scriptRunner) {
		this.scriptRunner = scriptRunner;
	}


	/**
	 * A dialog without a title is always undecorated; if no position is given it opens at 0,0.
	 */
	public DisplayDialog(int width, int height) {
		this.width = width;
		this.height = height;
		this.undecorated = true;
	}


	public DisplayDialog(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.undecorated = true;
	}


	/**
	 * A non-null title gives a decorated, titled window, and a null title gives an undecorated
	 * one.
	 */
	public DisplayDialog(String dialogTitle, int width, int height) {
		this.width = width;
		this.height = height;

		if (dialogTitle != null) {
			this.dialogTitle = dialogTitle;
			undecorated = false;
		} else {
			undecorated = true;
		}
	}



	public DisplayDialog(String dialogTitle, int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		if (dialogTitle != null) {
			this.dialogTitle = dialogTitle;
			undecorated = false;
		} else {
			undecorated = true;
		}
	}


	/**
	 * The list itself is kept, not copied. With an empty list the dialog opens with no pages, and
	 * the first click or Enter closes it, because 1 >= 0.
	 */
	public void showDialog(List<String> images) {

		imagesToDisplay = images;
		nextImageIndex = 1;

		createGui();
		setLocation(x, y);
		setVisible(true);
	}


	public void hideDialog() {
		setVisible(false);
	}


	public void disposeDialog() {
		setVisible(false);
		dispose();
	}


	/**
	 * Rebuilds all pages from imagesToDisplay, so it must run after the list is set. The panes get
	 * their size from width and height through pack.
	 */
	private void createGui() {
		if (dialogTitle != null) {
			this.setTitle(dialogTitle);
		} else {
			this.setTitle("Display");
		}

		// Shown again, the dialog keeps its frame and listeners and replaces its pages
		if (!isDisplayable()) {
			// Swing allows the undecorated setting to change only while the window is not
			// displayable; changing it later throws IllegalComponentStateException.
			this.setUndecorated(undecorated);
		}

		// cardLayout is null only on the first build, so the dialog-level listeners are attached
		// once and are not stacked on repeat shows.
		if (cardLayout == null) {
			this.addWindowListener(new WindowEventHandler());
			this.addKeyListener(new CommandListKeyListener());
			this.addMouseListener(new CommandListMouseListener());
		}
		getContentPane().removeAll();
		instructionTextAreas.clear();

		cardLayout = new CardLayout();
		getContentPane().setLayout(cardLayout);

		// One key listener and one mouse listener are shared by every page of this build.
		KeyListener keyListener = new CommandListKeyListener();
		MouseListener mouseListener = new CommandListMouseListener();

		int count = 0;
		for (String image : imagesToDisplay) {

			JEditorPane instructionTextArea = new JEditorPane("text/html", "");

			instructionTextArea.setFont(this.getFont());
			instructionTextArea.setEditable( false );
			instructionTextArea.addKeyListener(keyListener);
			instructionTextArea.addMouseListener(mouseListener);

			instructionTextArea.setText(image);

			instructionTextArea.setBorder(null);

			// Make html instruction work with image source. Use current directory as base path
			try {
				HTMLDocument doc = (HTMLDocument) instructionTextArea.getDocument();
				File currentDir = new File(System.getProperty("user.dir"));
				// Relative image sources in the HTML resolve against the process working
				// directory.
				doc.setBase(currentDir.toURI().toURL());
			} catch (Exception e) {
				// If setting the base fails, the page shows the exception message instead of its
				// content.
				instructionTextArea.setText(e.getMessage());
			}

			instructionTextAreas.add(instructionTextArea);

			JScrollPane scrollPane = new JScrollPane(instructionTextArea);
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setPreferredSize(new Dimension(width, height));

			scrollPane.setBorder(null);

			// Cards are named "0", "1", … in list order, and CardLayout shows the first card
			// added, so next() walks the list in order.
			getContentPane().add(Integer.toString(count++), scrollPane);

			// Dragging the text moves the dialog
			instructionTextArea.addMouseListener(new MouseAdapter(  ) {
				@Override
				public void mousePressed(MouseEvent mouseEvent) {
					// A click with no movement gives a zero offset on release, so it does not move
					// the dialog, while mouseClicked still advances the page.
					mMouseClickPoint = mouseEvent.getPoint();
				}

				@Override
				public void mouseReleased(MouseEvent mouseEvent) {
					if (mMouseClickPoint != null) {
						Point mouseEndClickPoint = mouseEvent.getPoint();

						int mouseDiffX = mouseEndClickPoint.x - mMouseClickPoint.x;
						int mouseDiffY = mouseEndClickPoint.y - mMouseClickPoint.y;

						// Applies the final offset, for example a press at (10,10) and a release
						// at (14,13) move the dialog by +4,+3, then ends the drag.
						DisplayDialog.this.setLocation(DisplayDialog.this.getLocation().x + mouseDiffX, DisplayDialog.this.getLocation().y + mouseDiffY);

						mMouseClickPoint = null;
					}
				}
			});

			instructionTextArea.addMouseMotionListener(new MouseMotionListener() {

				@Override
				public void mouseDragged(MouseEvent mouseEvent) {
					if (mMouseClickPoint != null) {
						Point mouseEndClickPoint = mouseEvent.getPoint();

						int mouseDiffX = mouseEndClickPoint.x - mMouseClickPoint.x;
						int mouseDiffY = mouseEndClickPoint.y - mMouseClickPoint.y;

						// The pane moves along with the dialog, so the pointer stays at the same
						// pane-relative point and each drag event adds only the new movement.
						DisplayDialog.this.setLocation(DisplayDialog.this.getLocation().x + mouseDiffX, DisplayDialog.this.getLocation().y + mouseDiffY);
					}
				}


				@Override
				public void mouseMoved(MouseEvent mouseEvent) {
				}
			});
		}

		// Sizes the dialog to the preferred scroll pane size, width by height.
		this.pack();
	}


	/**
	 * With 3 pages: index 1 shows card 1, then index 2 shows card 2, then 3 >= 3 disposes the
	 * dialog.
	 */
	private void displayNextImage() {

		if (nextImageIndex >= imagesToDisplay.size()) {
			disposeDialog();
		} else {
			cardLayout.next(getContentPane());
			// Gives the new page focus, so its key listener receives the next Enter.
			instructionTextAreas.get(nextImageIndex).requestFocus();
			nextImageIndex++;
		}
	}


	class WindowEventHandler extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			disposeDialog();
		}
	}


	/**
	 * parent must implement ActionListener, or the cast throws ClassCastException.
	 */
	protected JButton createButton(Container parent, String label) {
		JButton button = new JButton(label);
		button.addActionListener((ActionListener)parent);
		return button;
	}


	class CommandListMouseListener extends MouseAdapter  {

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
			displayNextImage();
		}
	}


	class CommandListKeyListener implements KeyListener {

		public void keyPressed(KeyEvent e) {
		}

		/**
		 * Only the release of Enter advances; every other key is ignored.
		 */
		public void keyReleased(KeyEvent e) {

			int key = e.getKeyCode();
			if (key == KeyEvent.VK_ENTER)
				displayNextImage();
		}
		public void keyTyped(KeyEvent e) {
		}
	}
}
