package com.beldelia.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Needs a display (xvfb-run): the updater opens its window in this JVM
class SRUpdaterGUITest
{
    private static SRUpdaterGUI window;
    private static JTextArea text;
    private static String startText;

    // Start the updater in the project folder, which holds no JAR to update
    @BeforeAll
    static void start()
    {
        SRUpdater.main(new String[0]);
        for (Frame frame : Frame.getFrames())
            if (frame instanceof SRUpdaterGUI)
                window = (SRUpdaterGUI) frame;
        text = findTextArea(window);
        startText = text.getText();
    }

    // Find the text area among the window's components
    private static JTextArea findTextArea(Container container)
    {
        for (Component child : container.getComponents())
        {
            if (child instanceof JTextArea)
                return (JTextArea) child;
            JTextArea inside = child instanceof Container ? findTextArea((Container) child) : null;
            if (inside != null)
                return inside;
        }
        return null;
    }

    @Test
    void startOpensTheWindow()
    {
        assertTrue(window.isVisible());
        assertEquals("BeldeLia Updater", window.getTitle());
        assertEquals(800, window.getWidth());
        assertEquals(300, window.getHeight());
        assertNotNull(window.getIconImage());
        assertTrue(startText.contains("No File to update\n"), startText);
    }

    @Test
    void windowShowsOutputAndDropsOldText()
    {
        // Messages and stack traces
        window.clear();
        Debugger.print("message");
        Debugger.error("problem");
        new Exception("trace").printStackTrace();
        String shown = text.getText();
        assertTrue(shown.startsWith("message\nproblem\njava.lang.Exception: trace\n\tat com.beldelia.updater."), shown);

        // Up to 10000 characters stay, past that the first 5000 are dropped
        window.clear();
        Debugger.print("a".repeat(9999));
        assertEquals(10000, text.getText().length());
        Debugger.print("b");
        assertEquals("a".repeat(4999) + "\nb\n", text.getText());
    }
}
