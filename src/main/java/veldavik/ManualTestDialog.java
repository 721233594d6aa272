/*
 * Shows a manual test step to a tester in an always-on-top dialog, collects a free-text result and
 * reports the verdict to a ManualResponseInterface. The caller loads an instruction with
 * showDialog(String) or setInstruction, which enables the buttons and makes the result area
 * editable. Pass, Fail, Fail All or closing the window then hands the typed result to the matching
 * callback. The dialog then goes back to an idle state: instruction cleared, buttons disabled,
 * result read-only. The same dialog is reused between steps until disposeDialog releases it.
 */
package veldavik;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

/**
 * The dialog is its own button listener; every button made by createButton reports to
 * actionPerformed here.
 */
@SuppressWarnings("serial")
public class ManualTestDialog extends JDialog implements ActionListener {

    /**
     * Renders the instruction as HTML; its document base is set to the working directory so
     * relative links resolve there.
     */
    private JEditorPane instructionTextArea = null;
    private JTextArea   resultTextArea = null;
    private JButton     passButton;
    private JButton     failButton;
    private JButton     failAllButton;

    /**
     * Receives each verdict with the result text; it must be non-null before the first button
     * press or window close.
     */
    private ManualResponseInterface manualResponse;
    /**
     * Read only while createGui runs inside the constructor, so changing it later through the
     * setter does not change the buttons.
     */
    private boolean completeAllOption;

    public ManualTestDialog(ManualResponseInterface manualResponse, boolean completeAllOption) {
        this.manualResponse = manualResponse;
        this.completeAllOption = completeAllOption;
        createGui();
    }

    /**
     * Clears both text areas but keeps the current button state, so after a finished step no
     * button works until setInstruction runs.
     */
    public void showDialog() {
        instructionTextArea.setText("");
        resultTextArea.setText("");
        setVisible(true);
    }

    public void showDialog(String instruction) {
        setVisible(true);
        // After setVisible, so that the focus request on Pass takes effect.
        setInstruction(instruction);
    }

    public void hideDialog() {
        setVisible(false);
    }

    public void disposeDialog() {
        setVisible(false);
        dispose();
    }

    /**
     * The text panels stack vertically in the centre of the content pane and the button row sits
     * at its south edge; Pass starts disabled because no instruction is loaded yet.
     */
    private void createGui() {
        setSize(new Dimension(380, 280));
        setTitle("Manual Test");
        setAlwaysOnTop(true);
        addWindowListener(new WindowEventHandler());

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
        getContentPane().add(mainPanel);

        JLabel label = new JLabel("Instruction:", JLabel.LEFT);
        JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // A fixed 22-pixel height with a wide maximum lets BoxLayout stretch the label row
        // sideways but never taller.
        flowPanel.setPreferredSize(new Dimension(360, 22));
        flowPanel.setMaximumSize(new Dimension(2000, 22));
        mainPanel.add(flowPanel);
        flowPanel.add(label);

        instructionTextArea = new JEditorPane("text/html", "");
        instructionTextArea.setFont(getFont());
        instructionTextArea.setEditable(false);

        JScrollPane sp = new JScrollPane(instructionTextArea);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setMinimumSize(new Dimension(40, 40));
        sp.setPreferredSize(new Dimension(360, 100));
        mainPanel.add(sp);

        // resolve relative links in the instruction HTML against the working directory
        try {
            // The cast holds because the pane was created with the text/html type; if setting the
            // base fails, the error message shows as the instruction until the next setText.
            HTMLDocument doc = (HTMLDocument)instructionTextArea.getDocument();
            File currentDir = new File(System.getProperty("user.dir"));
            doc.setBase(currentDir.toURI().toURL());
        } catch(Exception ex) {
            instructionTextArea.setText(ex.getMessage());
        }

        instructionTextArea.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent he) {
                // Only a click counts, not hover events; the link opens in the system browser, and
                // any failure, such as a platform without desktop support, is ignored.
                if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        Desktop.getDesktop().browse(he.getURL().toURI());
                    } catch(Exception ex) {
                    }
                }
            }
        });

        resultTextArea = new JTextArea(1, 1);
        resultTextArea.setLineWrap(true);
        resultTextArea.setWrapStyleWord(true);
        resultTextArea.setFont(getFont());
        resultTextArea.setEditable(false);

        flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        flowPanel.setPreferredSize(new Dimension(360, 22));
        flowPanel.setMaximumSize(new Dimension(2000, 22));
        mainPanel.add(flowPanel);

        label = new JLabel("Result:", JLabel.LEFT);
        flowPanel.add(label);

        sp = new JScrollPane(resultTextArea);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setMinimumSize(new Dimension(40, 40));
        sp.setPreferredSize(new Dimension(360, 50));
        mainPanel.add(sp);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        passButton = createButton(this, "Pass");
        failButton = createButton(this, "Fail");
        failAllButton = createButton(this, "Fail All");
        passButton.setEnabled(false);
        buttonPanel.add(passButton);
        buttonPanel.add(failButton);
        buttonPanel.add(failAllButton);
        // With this option Fail also starts disabled; setInstruction enables all three buttons
        // again.
        if(completeAllOption) {
            failButton.setEnabled(false);
            buttonPanel.add(failAllButton);
        }
    }

    /**
     * Arms the dialog for one step: enables all three buttons, moves focus to Pass and clears any
     * earlier result.
     */
    public void setInstruction(String instruction) {
        instructionTextArea.setText(instruction);
        passButton.setEnabled(true);
        failButton.setEnabled(true);
        failAllButton.setEnabled(true);
        passButton.requestFocus();
        resultTextArea.setEditable(true);
        resultTextArea.setText("");
    }

    /**
     * Closing the window counts as a fail with whatever text was typed; the dialog then hides
     * through the JDialog default close action and is reset as after a button.
     */
    class WindowEventHandler extends WindowAdapter {
        public void windowClosing(WindowEvent arg0) {
            manualResponse.handleFailResponse(getResult());
            instructionTextArea.setText("");
            passButton.setEnabled(false);
            failButton.setEnabled(false);
            failAllButton.setEnabled(false);
            resultTextArea.setEditable(false);
        }
    }

    /**
     * parent must implement ActionListener or the cast throws ClassCastException; here it is
     * always this dialog.
     */
    protected JButton createButton(Container parent, String label) {
        JButton button = new JButton(label);
        button.addActionListener((ActionListener)parent);
        return button;
    }

    /**
     * Each branch calls its callback first and resets afterwards, so a callback that loads the
     * next instruction synchronously has it cleared again; the next setInstruction must come after
     * this method returns.
     */
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == passButton) {
            manualResponse.handlePassResponse(getResult());
            instructionTextArea.setText("");
            passButton.setEnabled(false);
            failButton.setEnabled(false);
            failAllButton.setEnabled(false);
            resultTextArea.setEditable(false);
        }
        if(e.getSource() == failButton) {
            manualResponse.handleFailResponse(getResult());
            instructionTextArea.setText("");
            passButton.setEnabled(false);
            failButton.setEnabled(false);
            failAllButton.setEnabled(false);
            resultTextArea.setEditable(false);
        }
        if(e.getSource() == failAllButton) {
            manualResponse.handleFailAllResponse(getResult());
            instructionTextArea.setText("");
            passButton.setEnabled(false);
            failButton.setEnabled(false);
            failAllButton.setEnabled(false);
            resultTextArea.setEditable(false);
        }
    }

    public String getResult() {
        return resultTextArea.getText();
    }

    public boolean isCompleteAllOption() {
        return completeAllOption;
    }

    public void setCompleteAllOption(boolean completeAllOption) {
        this.completeAllOption = completeAllOption;
    }

}
