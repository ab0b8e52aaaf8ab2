package com.beldelia.updater;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

public class SRUpdaterGUI extends JFrame implements ActionListener
{
    public SRUpdater manager;  // Updater manager
    private JTextArea txtDebugger = new JTextArea();

    int w = 800;                                    // Size
    int h = 300;

    // Setup interface
    public SRUpdaterGUI(SRUpdater manager)
    {
        super("BeldeLia Updater");
        this.manager = manager;

        // Set LookAndFeel
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
            System.out.println("GUI-Unable to set LookAndFeel");
        }

        // Set window icon
        setIcon();

        // Redirect console output to the window
        replaceStandardPrintStreams();

        // Create components
        createComponents();

        // Show window
        setVisible(true);
        setSize(w, h);
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    }

    // Set icon from resources
    private void setIcon()
    {
        try
        {
            // Get resource
            URL icon = getClass().getResource("/images/tray.png");
            // No icon in resources
            if (icon == null)
                return;
            // Set image
            Image iconImage = Toolkit.getDefaultToolkit().getImage(icon);
            setIconImage(iconImage);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Create components
    private void createComponents()
    {
        // Scroll panel
        JScrollPane scrollPane = new JScrollPane(txtDebugger, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        DefaultCaret caret = (DefaultCaret) txtDebugger.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);  // Enable scroll on append
        // Padding panel
        JPanel pnlDebug = new JPanel(new BorderLayout());
        pnlDebug.setBorder(new EmptyBorder(10, 10, 10, 10));
        pnlDebug.add(scrollPane, BorderLayout.CENTER);

        // Add panel
        add(pnlDebug,BorderLayout.CENTER);
    }

    // Not used
    public void actionPerformed(ActionEvent e)
    {

    }

    // Print to GUI
    public void debug(String message, boolean isError)
    {
        // Append message
        txtDebugger.append(message + "\n");
        // Drop the first 5000 characters once the text is longer than 10000
        if (txtDebugger.getText().length() > 10000)
            txtDebugger.setText(txtDebugger.getText().substring(5000));
    }

    // Clear debugger
    public void clear()
    {
        txtDebugger.setText("");
    }

    // Copy standard output and error streams to the window
    private void replaceStandardPrintStreams()
    {
        System.setOut(new PrintStream(System.out)
        {
            public void print(String message)
            {
                super.print(message);
                debug(message, false);
            }
        });
        System.setErr(new PrintStream(System.err)
        {
            public void print(String message)
            {
                super.print(message);
                debug(message, true);
            }
        });
    }

}
