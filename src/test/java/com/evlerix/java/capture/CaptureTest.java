/*
 * The jobs as the agent runs them: the surefire JVM names JavaCapture as its assistive technology,
 * so the toolkit constructs the agent, and a shown JFrame is captured through its real X window id
 * (xwininfo) with the shipped capture.xml. Needs a display (xvfb-run) and target/native.
 */
package com.evlerix.java.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every test in this class runs in the JVM that loaded the agent, shares one shown frame of
 * absolutely placed controls, and reaches the agent through CaptureUtility's static fields.
 */
public class CaptureTest
{
	/**
	 * These fields are shared by every test. showFrame builds them once on the event dispatch
	 * thread, and hideFrame disposes the frame.
	 */
	static JFrame frame;
	static JLabel label;
	static JTextField field;
	static JButton button;
	static JCheckBox checkBox;
	static JTable table;
	/**
	 * This is the frame's X window id, read through xwininfo once the frame is shown; every
	 * capture call passes it to the agent.
	 */
	static int windowId;
	/**
	 * RulesTest also uses this field and sets it itself, because windowId calls robot.waitForIdle.
	 */
	static Robot robot;
	static JavaCapture agent;

	@BeforeAll
	static void showFrame() throws Exception
	{
		// Any toolkit use loads the assistive technologies named on the command line.
		Toolkit.getDefaultToolkit();
		// This is the instance the toolkit created; it stays null if JavaCapture was not loaded as
		// an assistive technology, and toolkitStartsTheAgent checks for that.
		agent = CaptureUtility._javaCapture;
		robot = new Robot();
		// invokeAndWait builds the frame on the event dispatch thread and blocks, so windowId runs
		// only after setVisible has been called.
		SwingUtilities.invokeAndWait(() ->
		{
			frame = new JFrame("CaptureTest");
			// A null layout keeps the bounds given to add exact, so expected rectangles can be
			// computed from getLocationOnScreen.
			frame.getContentPane().setLayout(null);
			label = add(frame, new JLabel("Name:"), 10, 10, 60, 20);
			field = add(frame, new JTextField("Alice"), 80, 10, 150, 20);
			button = add(frame, new JButton("Save"), 10, 40, 100, 25);
			checkBox = add(frame, new JCheckBox("Agree", true), 120, 40, 100, 25);
			// Row 1, column 0 holds "Blue", the cell that capturesTheFocusedControlAndTableCell
			// clicks.
			table = new JTable(new Object[][] { { "Red", "1" }, { "Blue", "2" } }, new Object[] { "Color", "N" });
			add(frame, new JScrollPane(table), 10, 80, 220, 80);
			frame.setBounds(0, 0, 300, 200);
			frame.setVisible(true);
		});
		windowId = windowId("CaptureTest");
	}

	@AfterAll
	static void hideFrame() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * Sets absolute bounds, since the content pane has no layout, and returns the component with
	 * its own type so the caller can keep it in a typed field.
	 */
	static <T extends Component> T add(JFrame frame, T component, int x, int y, int width, int height)
	{
		component.setBounds(x, y, width, height);
		frame.getContentPane().add(component);
		return component;
	}

	/** The X window id of the shown window with that title, as the capture client finds it. */
	static int windowId(String title) throws Exception
	{
		// Makes up to 50 tries with 100 ms pauses, about five seconds, before failing with an
		// AssertionError.
		for (int attempt = 0; attempt < 50; attempt++)
		{
			// -int makes xwininfo print a decimal id, which the regex and Integer.parseInt read.
			// Stderr is merged, and the output is drained with readAllBytes before waitFor is
			// called.
			Process xwininfo = new ProcessBuilder("xwininfo", "-int", "-name", title).redirectErrorStream(true).start();
			Matcher matcher = Pattern.compile("Window id: (\\d+)").matcher(new String(xwininfo.getInputStream().readAllBytes()));
			// Both a zero exit code and a match are required, because xwininfo fails while no
			// window has that title yet.
			if (xwininfo.waitFor() == 0 && matcher.find())
			{
				// After the window is found, waiting for idle plus 300 ms lets it be placed and
				// painted before any screen coordinates are read.
				robot.waitForIdle();
				Thread.sleep(300);
				return Integer.parseInt(matcher.group(1));
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	static Point center(Component component)
	{
		// Works in screen coordinates, as captureEvent expects. For example, x 80 and width 150
		// give a centre x of 80 + 75 = 155.
		Rectangle bounds = new Rectangle(component.getLocationOnScreen(), component.getSize());
		return new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
	}

	static String rectangle(Rectangle bounds)
	{
		// Right and bottom are exclusive edges. For example, x 10, y 40, width 100, height 25
		// gives "l:10;t:40;r:110;b:65;".
		return "l:" + bounds.x + ";t:" + bounds.y + ";r:" + (bounds.x + bounds.width) + ";b:" + (bounds.y + bounds.height) + ";";
	}

	static String rectangle(Component component)
	{
		return rectangle(new Rectangle(component.getLocationOnScreen(), component.getSize()));
	}

	/** The answer's field, e.g. element "Type" of ControlInformation. */
	static String field(String xml, String section, String element)
	{
		// The lazy .*? finds the first such element after the section's opening tag, and DOTALL
		// lets it cross lines. The element may be self-closing or hold CDATA.
		Matcher matcher = Pattern.compile("<" + section + ">.*?<" + element + "(/>|><!\\[CDATA\\[(.*?)\\]\\]></" + element + ">)", Pattern.DOTALL).matcher(xml);
		assertTrue(matcher.find(), xml);
		// Group 2 is null for a self-closing element, which reads as "". A missing element fails
		// with the whole XML as the message.
		return matcher.group(2) == null ? "" : matcher.group(2);
	}

	static String capture(Component component)
	{
		Point point = center(component);
		// Captures at the component's centre without moving the mouse.
		return agent.captureEvent(windowId, point.x, point.y);
	}

	static void click(Component component) throws Exception
	{
		Point point = center(component);
		robot.mouseMove(point.x, point.y);
		// A left click gives the component focus. waitForIdle and the pause let the focus change
		// reach the agent before captureFocusEvent is called.
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Thread.sleep(300);
	}

	@Test
	void toolkitStartsTheAgent()
	{
		// Both statics are set only when the toolkit started JavaCapture.
		assertNotNull(agent);
		assertNotNull(CaptureUtility._eventHandler);
		// The JAWT route is chosen, so window ids are looked up through the native library.
		assertSame(frame, CaptureUtility.getComponentFromWindow(windowId));
	}

	@Test
	void capturesTheControlsAtPoints()
	{
		// Each test loads the rules itself, because answersTheCheckedErrors and the RulesTest
		// cases leave other rules loaded.
		agent.initCapture("capture.xml");

		String xml = capture(field);
		assertEquals("Edit", field(xml, "ControlInformation", "Type"));
		// The name is the text of the label beside the field, not the field's own text.
		assertEquals("Name:", field(xml, "ControlInformation", "Name"));
		assertEquals("Alice", field(xml, "ControlInformation", "Value"));
		assertEquals(rectangle(field), field(xml, "ControlInformation", "Rectangle"));
		assertEquals("CaptureTest", field(xml, "FormInformation", "Name"));
		assertEquals(rectangle(frame), field(xml, "FormInformation", "Rectangle"));

		xml = capture(button);
		assertEquals("Button", field(xml, "ControlInformation", "Type"));
		assertEquals("Save", field(xml, "ControlInformation", "Name"));
		assertEquals(rectangle(button), field(xml, "ControlInformation", "Rectangle"));

		// The value is the first of the Or'ed child logics that matches the state set.
		xml = capture(checkBox);
		assertEquals("CheckBox", field(xml, "ControlInformation", "Type"));
		assertEquals("checked", field(xml, "ControlInformation", "Value"));
		// The box is set back to selected afterwards so later captures see it checked again.
		checkBox.setSelected(false);
		assertEquals("unchecked", field(capture(checkBox), "ControlInformation", "Value"));
		checkBox.setSelected(true);
	}

	@Test
	void capturesTheFocusedControlAndTableCell() throws Exception
	{
		agent.initCapture("capture.xml");

		click(field);
		String xml = agent.captureFocusEvent(windowId);
		assertEquals("Edit", field(xml, "ControlInformation", "Type"));
		assertEquals("Alice", field(xml, "ControlInformation", "Value"));

		// With includeSpacing true this is the full cell in table coordinates; shifting it by the
		// table's screen origin gives the rectangle the agent reports.
		Rectangle cell = table.getCellRect(1, 0, true);
		cell.translate(table.getLocationOnScreen().x, table.getLocationOnScreen().y);
		robot.mouseMove((int) cell.getCenterX(), (int) cell.getCenterY());
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Thread.sleep(300);
		xml = agent.captureFocusEvent(windowId);
		// The focused cell is answered with type Label and its text as the name.
		assertEquals("Label", field(xml, "ControlInformation", "Type"));
		assertEquals("Blue", field(xml, "ControlInformation", "Name"));
		assertEquals(rectangle(cell), field(xml, "ControlInformation", "Rectangle"));
	}

	@Test
	void tracksTheAccessibleUnderTheMouse() throws Exception
	{
		// No initCapture is needed here: mouse tracking is done by the event handler alone.
		Point point = center(button);
		robot.mouseMove(point.x, point.y);
		robot.waitForIdle();
		Thread.sleep(300);
		assertSame(button, CaptureUtility._eventHandler.getMouseMovedAccessible());

		// This point lies outside the frame, which covers 0..300 by 0..200, so nothing accessible
		// is under the mouse.
		robot.mouseMove(500, 400);
		robot.waitForIdle();
		Thread.sleep(300);
		assertNull(CaptureUtility._eventHandler.getMouseMovedAccessible());
	}

	@Test
	void answersTheCheckedErrors() throws Exception
	{
		agent.initCapture("capture.xml");
		Point point = center(field);
		// An id other than the frame's is answered with "error 2".
		assertEquals("error 2", agent.captureEvent(0x12345, point.x, point.y));

		File noRules = File.createTempFile("rules", ".xml");
		// This root gives no rules (see loadsTheRulesFile), so a capture with it is answered with
		// "error 4".
		Files.writeString(noRules.toPath(), "<Rules/>");
		agent.initCapture(noRules.getPath());
		assertEquals("error 4", capture(field));
		noRules.delete();
	}

	@Test
	void servesTheClientAndShutsDown() throws Exception
	{
		// An agent in a JVM of its own, which has no window and so nothing with focus.
		File errors = File.createTempFile("agent", ".err");
		// Starts JavaCapture's main in a child JVM with the same native library path; it reads
		// line requests on stdin and answers on stdout.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.library.path=" + System.getProperty("java.library.path"),
			"-cp", "target/classes", "com.evlerix.java.capture.JavaCapture").redirectError(errors).start();
		OutputStream requests = process.getOutputStream();
		requests.write("focus 1\n".getBytes(StandardCharsets.US_ASCII));
		requests.flush();
		byte[] answer = new byte[8];
		// readNBytes blocks until all 8 bytes of "error 1\n" arrive; a smaller count means the
		// child closed its output early.
		assertEquals(8, process.getInputStream().readNBytes(answer, 0, 8));
		assertEquals("error 1\n", new String(answer, StandardCharsets.US_ASCII));

		// The shutdown hook's javaShutdown runs at exit without an error.
		process.destroy();
		// An empty error file shows the hook wrote nothing to stderr at exit.
		process.waitFor();
		assertEquals("", Files.readString(errors.toPath()));
		errors.delete();
	}
}
