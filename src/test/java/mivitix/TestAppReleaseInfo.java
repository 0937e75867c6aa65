/*
 * Runs AppReleaseInfo.main in both modes. With -t, it captures standard output and counts the
 * printed lines. Without -t, it collects the label texts of every showing window and then disposes
 * of those windows.
 */
package mivitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * Starts the release-info program as its users do: with -t for the text view, without for the
 * window. The window test needs a display (xvfb-run on a machine without one).
 */
public class TestAppReleaseInfo {

	@Test
	public void textViewPrintsEveryValue() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Output is redirected to a buffer, and the finally block always puts the real stream
		// back.
		System.setOut(new PrintStream(text, true, "UTF-8"));
		try {
			AppReleaseInfo.main(new String[] {"-t"});
		} finally {
			System.setOut(out);
		}
		String printed = text.toString("UTF-8");
		// Eleven non-empty lines, one for each value.
		assertEquals(11, printed.trim().split("\n").length);
		assertTrue(printed, printed.contains("Project: MiviTix"));
		assertTrue(printed, printed.contains("Version: TS-3.2.0"));
		assertTrue(printed, printed.contains("Build number: 1141"));
		assertTrue(printed, printed.contains("Home: http://www.example-vendor.example"));
	}

	@Test
	public void windowViewListsTheVersion() throws Exception {
		// The test looks for the window through Frame.getFrames() after main returns.
		AppReleaseInfo.main(new String[0]);
		List<String> labels = new ArrayList<String>();
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing()) {
				collectLabels(frame, labels);
				frame.dispose();
			}
		}
		assertTrue(labels.toString(), labels.contains("TS-3.2.0"));
		assertTrue(labels.toString(), labels.contains("MiviTix"));
	}

	/**
	 * Recursion is needed because the labels sit in a panel inside the frame's content pane, not
	 * directly in the frame.
	 */
	private static void collectLabels(Container container, List<String> labels) {
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel) {
				labels.add(((JLabel) c).getText());
			} else if (c instanceof Container) {
				collectLabels((Container) c, labels);
			}
		}
	}
}
