/*
 * The capture rules on real Swing components, through the agent that the toolkit started: the
 * loader, the navigate tokens and neighbours, attribute tests, child logic methods, repeat types,
 * properties, location and caption rules, the caps, the point search and cleanHtml.
 */
package com.evlerix.java.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;

import javax.accessibility.AccessibleContext;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Calls the rule engine's methods directly with a CaptureUtility of its own, and runs full
 * captures in a second frame placed to the right of CaptureTest's.
 */
public class RulesTest
{
	static JFrame frame;
	static JLabel left, below;
	static JTextField middle;
	static JButton right, inTab, beside;
	static JTree tree;
	static JTabbedPane tabs;
	static int windowId;
	static JavaCapture agent;
	/**
	 * This instance is passed to every agent method and is also used for the point search in
	 * searchesThePoint.
	 */
	static CaptureUtility captureUtility = new CaptureUtility();

	// A panel that is never shown: buttons A, B, C and a label D.
	static JPanel panel = new JPanel();
	/**
	 * The panel is never shown, so its accessible children keep add order: A, B, C, D at indexes 0
	 * to 3. The navigation and repeat cases rely on that order.
	 */
	static JButton a = new JButton("A"), b = new JButton("B"), c = new JButton("C");
	static JLabel d = new JLabel("D");

	@BeforeAll
	static void showFrame() throws Exception
	{
		// Loads the agent in case this class runs before CaptureTest.
		java.awt.Toolkit.getDefaultToolkit();
		agent = CaptureUtility._javaCapture;
		// CaptureTest.windowId uses CaptureTest's robot field, which is still null if this class
		// runs first.
		CaptureTest.robot = new java.awt.Robot();
		panel.add(a);
		panel.add(b);
		panel.add(c);
		panel.add(d);
		SwingUtilities.invokeAndWait(() ->
		{
			frame = new JFrame("RulesTest");
			frame.getContentPane().setLayout(null);
			left = CaptureTest.add(frame, new JLabel("Left"), 10, 10, 50, 20);
			middle = CaptureTest.add(frame, new JTextField("Middle"), 70, 10, 100, 20);
			right = CaptureTest.add(frame, new JButton("Right"), 180, 10, 80, 20);
			below = CaptureTest.add(frame, new JLabel("Below"), 70, 40, 100, 20);
			// The default JTree model supplies the rows that searchesThePoint hits.
			tree = CaptureTest.add(frame, new JTree(), 10, 70, 120, 120);
			tabs = CaptureTest.add(frame, new JTabbedPane(), 140, 70, 150, 120);
			JPanel one = new JPanel(null);
			inTab = new JButton("InOne");
			inTab.setBounds(5, 5, 80, 25);
			one.add(inTab);
			// A narrow bar left of InOne, and a button right of it.
			one.add(new JSeparator(JSeparator.VERTICAL)).setBounds(1, 0, 3, 40);
			beside = new JButton("Beside");
			beside.setBounds(100, 5, 40, 25);
			one.add(beside);
			tabs.addTab("One", one);
			tabs.addTab("Two", new JPanel());
			// x 320 keeps this frame clear of CaptureTest's frame at 0..300.
			frame.setBounds(320, 0, 300, 220);
			frame.setVisible(true);
		});
		windowId = CaptureTest.windowId("RulesTest");
	}

	@AfterAll
	static void hideFrame() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	static AccessibleContext ac(java.awt.Component component)
	{
		return component.getAccessibleContext();
	}

	/**
	 * Wraps the body in the two root elements loadConfiguration accepts. The file is deleted at
	 * exit because the callers never delete it.
	 */
	static File rules(String javaConfiguration) throws Exception
	{
		File file = File.createTempFile("rules", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<TargetConfiguration><JavaConfiguration>" + javaConfiguration + "</JavaConfiguration></TargetConfiguration>");
		return file;
	}

	static Element parse(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/** A Navigate step that is a target, e.g. nav("Child", 2, "") */
	static String nav(String type, int count, String more)
	{
		// For example, nav("Next", 1, role("label")) gives type EnumJavaNavigateNext, count 1, a
		// target, and an attribute test on the result.
		return "<Navigate><NavigateType>EnumJavaNavigate" + type + "</NavigateType><NavigateCount>" + count + "</NavigateCount><IsTarget>true</IsTarget>" + more + "</Navigate>";
	}

	static String attribute(String name, String value, String method)
	{
		return "<Attribute><Name>" + name + "</Name><Value>" + value + "</Value><CompareMethod>EnumStringCompare" + method + "</CompareMethod></Attribute>";
	}

	static String role(String role)
	{
		return "<AttributeLogic>" + attribute("role", role, "Equal") + "</AttributeLogic>";
	}

	static JavaCapture.TargetResult find(AccessibleContext element, String logic) throws Exception
	{
		// Root, active and start element are the same context, so $ and # both read the element
		// itself.
		return agent.findTarget(element, element, element, new TargetConfiguration().loadJavaNavigateLogicConfig(parse(logic)), captureUtility);
	}

	static boolean matches(AccessibleContext root, AccessibleContext active, AccessibleContext element, String logic) throws Exception
	{
		return agent.isMatchedAttributeLogic(root, active, element, new TargetConfiguration().loadJavaAttributeLogicConfig(parse(logic)), captureUtility);
	}

	@Test
	void loadsTheRulesFile() throws Exception
	{
		// Comments, line breaks and the placeholder tags L and C are all accepted: child logics
		// and captions are counted by position, so the two L elements make two child logics.
		TargetConfiguration.JavaAgentConfig config = new TargetConfiguration().loadConfiguration(rules(
			"\n  <Controls>\n    <!-- edits -->\n    <Control>\n      <Control>Edit</Control>\n      <TypeLogic><Navigate><NavigateType>EnumJavaNavigateSelf</NavigateType></Navigate></TypeLogic>\n"
			+ "      <LocationLogic>\n        <CombineMethod>EnumCombineOr</CombineMethod>\n        <ChildLogics>\n          <!-- both -->\n          <L/>\n          <L/>\n        </ChildLogics>\n      </LocationLogic>\n    </Control>\n  </Controls>\n"
			+ "  <Forms><Form><CaptionLogics><!-- title --><C/><C><IsDefault>TRUE</IsDefault></C></CaptionLogics></Form></Forms>\n").getPath());
		assertEquals(1, config.Controls.size());
		TargetConfiguration.JavaControlConfig control = config.Controls.get(0);
		assertEquals("Edit", control.Control);
		assertNull(control.ValueLogic);
		// Omitted NavigateCount, IsTarget and CustomData default to 0, false and "". An omitted
		// ValueLogic or RecognizeLogic stays null.
		assertEquals("EnumJavaNavigateSelf", control.TypeLogic.Navigate.NavigateType);
		assertEquals(0, control.TypeLogic.Navigate.NavigateCount);
		assertFalse(control.TypeLogic.Navigate.IsTarget);
		assertEquals("", control.TypeLogic.Navigate.CustomData);
		assertEquals("EnumCombineOr", control.LocationLogic.CombineMethod);
		assertEquals(2, control.LocationLogic.ChildLogics.size());
		TargetConfiguration.JavaFormConfig form = config.Forms.get(0);
		assertNull(form.RecognizeLogic);
		assertFalse(form.CaptionLogics.get(0).IsDefault);
		// "TRUE" is read as true, so IsDefault ignores case.
		assertTrue(form.CaptionLogics.get(1).IsDefault);

		File other = File.createTempFile("rules", ".xml");
		other.deleteOnExit();
		Files.writeString(other.toPath(), "<Rules><JavaConfiguration/></Rules>");
		// A root other than TargetConfiguration gives null.
		assertNull(new TargetConfiguration().loadConfiguration(other.getPath()));
		// A missing or malformed file gives no rules either.
		assertNull(new TargetConfiguration().loadConfiguration(other.getPath() + ".missing"));
		Files.writeString(other.toPath(), "<TargetConfiguration>");
		assertNull(new TargetConfiguration().loadConfiguration(other.getPath()));
	}

	@Test
	void navigatesByTokens()
	{
		AccessibleContext p = ac(panel);
		// Root and Active return the given root and active contexts, and Self and None return the
		// element, whatever the count. An unknown token gives null.
		assertSame(p, agent.elementNavigateEx(p, ac(b), ac(a), "EnumJavaNavigateRoot", 0, captureUtility));
		assertSame(ac(b), agent.elementNavigateEx(p, ac(b), ac(a), "EnumJavaNavigateActive", 0, captureUtility));
		assertSame(ac(a), agent.elementNavigateEx(p, p, ac(a), "EnumJavaNavigateSelf", 0, captureUtility));
		assertSame(ac(a), agent.elementNavigateEx(p, p, ac(a), "EnumJavaNavigateNone", 0, captureUtility));
		assertNull(agent.elementNavigateEx(p, p, ac(a), "EnumJavaNavigateSideways", 0, captureUtility));
		// Child takes a zero-based index: 2 is C, while 4 and -1 fall outside A..D.
		assertSame(ac(c), agent.elementNavigateEx(p, p, p, "EnumJavaNavigateChild", 2, captureUtility));
		assertNull(agent.elementNavigateEx(p, p, p, "EnumJavaNavigateChild", 4, captureUtility));
		assertNull(agent.elementNavigateEx(p, p, p, "EnumJavaNavigateChild", -1, captureUtility));
		// Parent climbs count levels. One level from A reaches the panel; two leaves the
		// unparented panel and gives null.
		assertSame(p, agent.elementNavigateEx(p, p, ac(a), "EnumJavaNavigateParent", 1, captureUtility));
		assertNull(agent.elementNavigateEx(p, p, ac(a), "EnumJavaNavigateParent", 2, captureUtility));
		// With count 1, FirstChild and LastChild give A and D.
		assertSame(ac(a), agent.elementNavigateEx(p, p, p, "EnumJavaNavigateFirstChild", 1, captureUtility));
		assertSame(ac(d), agent.elementNavigateEx(p, p, p, "EnumJavaNavigateLastChild", 1, captureUtility));
		// Next and Previous move count siblings. A + 2 is C, and A + 4 would be index 4, past D. C
		// - 2 is A, and C - 3 would be index -1.
		assertSame(ac(c), agent.elementNavigateEx(p, p, ac(a), "EnumJavaNavigateNext", 2, captureUtility));
		assertNull(agent.elementNavigateEx(p, p, ac(a), "EnumJavaNavigateNext", 4, captureUtility));
		assertSame(ac(a), agent.elementNavigateEx(p, p, ac(c), "EnumJavaNavigatePrevious", 2, captureUtility));
		assertNull(agent.elementNavigateEx(p, p, ac(c), "EnumJavaNavigatePrevious", 3, captureUtility));
		// First and Last give the end siblings whatever the start.
		assertSame(ac(a), agent.elementNavigateEx(p, p, ac(c), "EnumJavaNavigateFirst", 0, captureUtility));
		assertSame(ac(d), agent.elementNavigateEx(p, p, ac(a), "EnumJavaNavigateLast", 0, captureUtility));
	}

	@Test
	void findsTheNeighbours()
	{
		AccessibleContext m = ac(middle);
		// Neighbours are chosen by screen position. Left of the field is the label at x 10..60,
		// Right is the button at x 180, and Bottom is the label at y 40.
		assertSame(ac(left), agent.elementNavigateEx(m, m, m, "EnumJavaNavigateLeft", 0, captureUtility));
		assertSame(ac(right), agent.elementNavigateEx(m, m, m, "EnumJavaNavigateRight", 0, captureUtility));
		assertSame(ac(below), agent.elementNavigateEx(m, m, m, "EnumJavaNavigateBottom", 0, captureUtility));
		assertSame(m, agent.elementNavigateEx(m, m, ac(below), "EnumJavaNavigateTop", 0, captureUtility));
		// Nothing lies left of the first label, and the search stops at the layered pane.
		assertNull(agent.elementNavigateEx(m, m, ac(left), "EnumJavaNavigateLeft", 0, captureUtility));
		// The bar ends left of InOne, so InOne is the nearer; and climbing out of a parent never
		// returns that parent.
		assertSame(ac(inTab), agent.elementNavigateEx(m, m, ac(beside), "EnumJavaNavigateLeft", 0, captureUtility));
		assertNull(agent.elementNavigateEx(m, m, ac(inTab), "EnumJavaNavigateTop", 0, captureUtility));
	}

	@Test
	void testsAttributes() throws Exception
	{
		AccessibleContext p = ac(panel);
		// Equal compares case-sensitively against the role text "push button", and EqualIgnoreCase
		// ignores case in the name and the value. Contain finds "BUTTON" in "push button" but not
		// in "label", and an unknown method counts as a match.
		assertTrue(matches(p, p, ac(a), "<L>" + attribute("role", "push button", "Equal") + "</L>"));
		assertFalse(matches(p, p, ac(a), "<L>" + attribute("role", "Push Button", "Equal") + "</L>"));
		assertTrue(matches(p, p, ac(a), "<L>" + attribute("ROLE", "Push Button", "EqualIgnoreCase") + "</L>"));
		assertTrue(matches(p, p, ac(a), "<L>" + attribute("role", "BUTTON", "Contain") + "</L>"));
		assertFalse(matches(p, p, ac(d), "<L>" + attribute("role", "BUTTON", "Contain") + "</L>"));
		assertTrue(matches(p, p, ac(d), "<L>" + attribute("role", "BUTTON", "Unknown") + "</L>"));
		// $ reads the root, # and ! the active element, each @ one parent up from them.
		assertTrue(matches(ac(b), p, ac(a), "<L>" + attribute("role", "$role", "Equal") + "</L>"));
		assertFalse(matches(p, p, ac(a), "<L>" + attribute("role", "$role", "Equal") + "</L>"));
		// The active element here is B, also a push button.
		assertTrue(matches(ac(a), ac(b), ac(c), "<L>" + attribute("role", "#role", "Equal") + "</L>"));
		// !@ reads the active element's parent: B's parent is the panel, the element being tested.
		// $@ likewise reads A's parent.
		assertTrue(matches(ac(a), ac(b), p, "<L>" + attribute("role", "!@role", "Equal") + "</L>"));
		assertTrue(matches(ac(a), ac(b), p, "<L>" + attribute("role", "$@role", "Equal") + "</L>"));
		// #@ reads the panel's role, which A does not have.
		assertFalse(matches(ac(a), ac(b), ac(a), "<L>" + attribute("role", "#@role", "Equal") + "</L>"));
		// A child logic's $ still reads the root itself, not the parent that $@ read.
		assertFalse(matches(ac(a), p, p, "<L>" + attribute("role", "$@role", "Equal") + "<ChildLogics><L>" + attribute("role", "$role", "Equal") + "</L></ChildLogics></L>"));
		// name reads the accessible name; a control without one has the empty name.
		assertTrue(matches(p, p, ac(a), "<L>" + attribute("name", "A", "Equal") + "</L>"));
		// The panel has no accessible name, so it reads as "".
		assertTrue(matches(p, p, p, "<L>" + attribute("name", "", "Equal") + "</L>"));
	}

	@Test
	void combinesChildLogics() throws Exception
	{
		AccessibleContext p = ac(panel);
		String button = "<L>" + attribute("role", "push button", "Equal") + "</L>";
		String label = "<L>" + attribute("role", "label", "Equal") + "</L>";
		String both = "<ChildLogics>" + button + label + "</ChildLogics>";
		// And needs every child: A is no label. Or needs any one child, and Not needs that no
		// child matches, so it fails when the button logic matches A and holds with only the label
		// logic.
		assertFalse(matches(p, p, ac(a), "<L><ChildLogicMethod>EnumLogicMethodAnd</ChildLogicMethod>" + both + "</L>"));
		assertTrue(matches(p, p, ac(a), "<L><ChildLogicMethod>EnumLogicMethodAnd</ChildLogicMethod><ChildLogics>" + button + button + "</ChildLogics></L>"));
		assertTrue(matches(p, p, ac(a), "<L><ChildLogicMethod>EnumLogicMethodOr</ChildLogicMethod>" + both + "</L>"));
		assertFalse(matches(p, p, ac(a), "<L><ChildLogicMethod>EnumLogicMethodNot</ChildLogicMethod>" + both + "</L>"));
		assertTrue(matches(p, p, ac(a), "<L><ChildLogicMethod>EnumLogicMethodNot</ChildLogicMethod><ChildLogics>" + label + "</ChildLogics></L>"));
		// The node's own test comes first.
		assertFalse(matches(p, p, ac(d), "<L>" + attribute("role", "panel", "Equal") + "<ChildLogicMethod>EnumLogicMethodOr</ChildLogicMethod>" + both + "</L>"));

		// The same methods over navigate logics, where the first matching child gives the target.
		String toB = "<L>" + nav("Next", 1, role("push button")) + "</L>";
		String toLabel = "<L>" + nav("Last", 0, role("label")) + "</L>";
		// Or takes its first matching child: toLabel goes from A to the last sibling D, a label,
		// so D is the target even though toB also matches.
		JavaCapture.TargetResult or = find(ac(a), "<L><ChildLogicMethod>EnumLogicMethodOr</ChildLogicMethod><ChildLogics>" + toLabel + toB + "</ChildLogics></L>");
		assertTrue(or.matched);
		assertSame(ac(d), or.element);
		// From C, Next is D, not a button, so And fails.
		assertFalse(find(ac(c), "<L><ChildLogicMethod>EnumLogicMethodAnd</ChildLogicMethod><ChildLogics>" + toLabel + toB + "</ChildLogics></L>").matched);
		assertFalse(find(ac(a), "<L><ChildLogicMethod>EnumLogicMethodNot</ChildLogicMethod><ChildLogics>" + toB + "</ChildLogics></L>").matched);
		// Not over toB fails from A, whose next sibling B is a button, and holds from C.
		assertTrue(find(ac(c), "<L><ChildLogicMethod>EnumLogicMethodNot</ChildLogicMethod><ChildLogics>" + toB + "</ChildLogics></L>").matched);
		// A fails the label test, so no target is given.
		assertFalse(find(ac(a), "<L>" + nav("Self", 0, role("label")) + "</L>").matched);
	}

	@Test
	void repeatsOverChildrenAndAncestors() throws Exception
	{
		AccessibleContext p = ac(panel);
		// The child steps are no targets, so the target is the candidate itself.
		String isButton = "<ChildLogics><L><Navigate><NavigateType>EnumJavaNavigateSelf</NavigateType>" + role("push button") + "</Navigate></L></ChildLogics>";
		String isCheckBox = "<ChildLogics><L>" + nav("Self", 0, role("check box")) + "</L></ChildLogics>";
		// Child with a repeat walks the children from index 0. Any stops at the first child that
		// passes, and D is the only label.
		JavaCapture.TargetResult any = find(p, "<L>" + nav("Child", 0, "<RepeatType>EnumRepeatAny</RepeatType>" + role("label")) + "</L>");
		assertTrue(any.matched);
		assertSame(ac(d), any.element);
		// NotAll gives the first child that fails the child logic: D is not a button.
		JavaCapture.TargetResult notAll = find(p, "<L>" + nav("Child", 0, "<RepeatType>EnumRepeatNotAll</RepeatType>") + isButton + "</L>");
		assertTrue(notAll.matched);
		assertSame(ac(d), notAll.element);
		// All fails on D. Once the step itself also requires a push button, All holds.
		assertFalse(find(p, "<L>" + nav("Child", 0, "<RepeatType>EnumRepeatAll</RepeatType>") + isButton + "</L>").matched);
		assertTrue(find(p, "<L>" + nav("Child", 0, "<RepeatType>EnumRepeatAll</RepeatType>" + role("push button")) + isButton + "</L>").matched);
		// NotAny holds because no child is a check box, and fails because some children are
		// buttons.
		assertTrue(find(p, "<L>" + nav("Child", 0, "<RepeatType>EnumRepeatNotAny</RepeatType>") + isCheckBox + "</L>").matched);
		assertFalse(find(p, "<L>" + nav("Child", 0, "<RepeatType>EnumRepeatNotAny</RepeatType>") + isButton + "</L>").matched);
		// No child is a check box, so Any finds nothing.
		assertFalse(find(p, "<L>" + nav("Child", 0, "<RepeatType>EnumRepeatAny</RepeatType>" + role("check box")) + "</L>").matched);
		// A button's own target is dropped with the button that Not rejects.
		JavaCapture.TargetResult notButton = find(p, "<L>" + nav("Child", 0, "<RepeatType>EnumRepeatAny</RepeatType>")
			+ "<ChildLogicMethod>EnumLogicMethodNot</ChildLogicMethod><ChildLogics><L>" + nav("Self", 0, role("push button")) + "</L></ChildLogics></L>");
		// Not rejects A, B and C, so D is the first child left and the target.
		assertSame(ac(d), notButton.element);

		// Other steps repeat from the last candidate: Next walks the siblings, Parent the ancestors.
		JavaCapture.TargetResult next = find(ac(a), "<L>" + nav("Next", 1, "<RepeatType>EnumRepeatAny</RepeatType>" + role("label")) + "</L>");
		assertSame(ac(d), next.element);
		// Repeating Parent 1 climbs the text field's ancestors until one has the role frame.
		JavaCapture.TargetResult frameFound = find(ac(middle), "<L>" + nav("Parent", 1, "<RepeatType>EnumRepeatAny</RepeatType>" + role("frame")) + "</L>");
		assertSame(frame.getAccessibleContext(), frameFound.element);
		// No ancestor is a table, so the climb ends without a match.
		assertFalse(find(ac(middle), "<L>" + nav("Parent", 1, "<RepeatType>EnumRepeatAny</RepeatType>" + role("table")) + "</L>").matched);
		// The walk's end is where NotAny succeeds, and a step that stays in place ends it.
		assertTrue(find(ac(a), "<L>" + nav("Next", 1, "<RepeatType>EnumRepeatNotAny</RepeatType>") + isCheckBox + "</L>").matched);
		// Self never moves, so the repeat must end after one step; the preemptive 5-second timeout
		// fails the case instead of hanging.
		JavaCapture.TargetResult self = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> find(ac(a), "<L>" + nav("Self", 0, "<RepeatType>EnumRepeatAll</RepeatType>" + role("push button")) + "</L>"));
		assertSame(ac(a), self.element);
	}

	@Test
	void readsProperties()
	{
		JList<String> list = new JList<>(new String[] { "Red", "Green", "Blue" });
		// Rows 0 and 2 are selected, which gives "Red Blue", joined by a space.
		list.setSelectedIndices(new int[] { 0, 2 });
		JTextField text = new JTextField("Alice");
		// Names starting with @ are read from the accessible, and any other text is returned as it
		// is. An unknown name such as @empty gives "", and so does @text on a button.
		assertEquals("A", agent.getProperty(ac(a), "@name", captureUtility));
		assertEquals("Alice", agent.getProperty(ac(text), "@text", captureUtility));
		assertEquals("Alice", agent.getProperty(ac(text), "@sentence", captureUtility));
		assertEquals("Alice", agent.getProperty(ac(text), "@name", captureUtility));
		assertEquals("Red Blue", agent.getProperty(ac(list), "@selection", captureUtility));
		JLabel tip = new JLabel("Tip");
		tip.setToolTipText("Saves the file");
		// @description reads the tooltip, and a control without one gives "".
		assertEquals("Saves the file", agent.getProperty(ac(tip), "@description", captureUtility));
		assertEquals("", agent.getProperty(ac(list), "@description", captureUtility));
		assertEquals("", agent.getProperty(ac(a), "@empty", captureUtility));
		assertEquals("fixed", agent.getProperty(ac(a), "fixed", captureUtility));
		assertEquals("", agent.getProperty(ac(a), "@text", captureUtility));
	}

	@Test
	void mergesLocationsAndPicksTheDefaultCaption() throws Exception
	{
		String self = nav("Self", 0, "");
		// Edit's location Or-combines Self with Left. Button's location is Self with an expand
		// rule. The form is the nearest frame ancestor, and its captions include one marked
		// IsDefault.
		agent.initCapture(rules("<Controls>"
			+ "<Control><Control>Edit</Control><TypeLogic>" + nav("Self", 0, role("text")) + "</TypeLogic>"
			+ "<LocationLogic><CombineMethod>EnumCombineOr</CombineMethod><ChildLogics><L>" + self + "</L><L>" + nav("Left", 0, "") + "</L></ChildLogics></LocationLogic></Control>"
			+ "<Control><Control>Button</Control><TypeLogic>" + nav("Self", 0, role("push button")) + "</TypeLogic>"
			+ "<LocationLogic>" + nav("Self", 0, "<CustomData>@Expand-Left-Height-10</CustomData>") + "</LocationLogic></Control>"
			+ "</Controls><Forms><Form><RecognizeLogic>" + nav("Parent", 1, "<RepeatType>EnumRepeatAny</RepeatType>" + role("frame")) + "</RecognizeLogic>"
			+ "<CaptionLogics><C>" + nav("Self", 0, "<CustomData>@empty</CustomData>") + "</C><C>" + self + "</C>"
			+ "<C><IsDefault>true</IsDefault>" + nav("Self", 0, "<CustomData>Default</CustomData>") + "</C><C>" + nav("Self", 0, "<CustomData>Later</CustomData>") + "</C>"
			+ "</CaptionLogics></Form></Forms>").getPath());

		Point point = CaptureTest.center(middle);
		String xml = agent.captureEvent(windowId, point.x, point.y);
		// The Or location merges the field with the label to its left into one union rectangle.
		Rectangle union = new Rectangle(left.getLocationOnScreen(), left.getSize()).union(new Rectangle(middle.getLocationOnScreen(), middle.getSize()));
		assertEquals(CaptureTest.rectangle(union), CaptureTest.field(xml, "ControlInformation", "Rectangle"));
		// The caption marked IsDefault is reported, not the earlier captions or the later "Later".
		assertEquals("Default", CaptureTest.field(xml, "FormInformation", "Name"));

		point = CaptureTest.center(right);
		xml = agent.captureEvent(windowId, point.x, point.y);
		Rectangle widened = new Rectangle(right.getLocationOnScreen(), right.getSize());
		// For a 20-high button at screen x X, the left edge moves to X - 30 and the width grows by
		// 30, so the right edge stays put.
		widened.x -= widened.height + 10;
		widened.width += widened.height + 10;
		assertEquals(CaptureTest.rectangle(widened), CaptureTest.field(xml, "ControlInformation", "Rectangle"));
	}

	@Test
	void capsTheTextsAt1024() throws Exception
	{
		// Label, value and form caption all read @text of the control itself.
		String text = nav("Self", 0, "<CustomData>@text</CustomData>");
		agent.initCapture(rules("<Controls><Control><Control>Edit</Control><TypeLogic>" + nav("Self", 0, "") + "</TypeLogic>"
			+ "<LabelLogic>" + text + "</LabelLogic><ValueLogic>" + text + "</ValueLogic></Control></Controls>"
			+ "<Forms><Form><RecognizeLogic>" + nav("Self", 0, "") + "</RecognizeLogic><CaptionLogics><C>" + text + "</C></CaptionLogics></Form></Forms>").getPath());
		// The field is never shown; its 3000 characters are more than the cap.
		String xml = agent.captureEventEx(ac(new JTextField("x".repeat(3000))), captureUtility);
		// Name, value and caption each keep only the first 1024 characters.
		String capped = "x".repeat(1024);
		assertEquals(capped, CaptureTest.field(xml, "ControlInformation", "Name"));
		assertEquals(capped, CaptureTest.field(xml, "ControlInformation", "Value"));
		assertEquals(capped, CaptureTest.field(xml, "FormInformation", "Name"));
	}

	@Test
	void searchesThePoint() throws Exception
	{
		AccessibleContext window = captureUtility.getAccessibleContextFromWindow(windowId);
		Point point = CaptureTest.center(inTab);
		// The search descends into the selected tab's panel and finds InOne.
		assertSame(ac(inTab), captureUtility.getAccessibleContextAt(point.x, point.y, window));

		// A tree row, and the area just left of it, give the tree item.
		Rectangle row = tree.getRowBounds(1);
		Point origin = tree.getLocationOnScreen();
		String name = tree.getPathForRow(1).getLastPathComponent().toString();
		// Row bounds are in tree coordinates, so the tree's screen origin is added. Row 1's item
		// is found at 5 px inside the row and again one row height to its left.
		AccessibleContext item = captureUtility.getAccessibleContextAt(origin.x + row.x + 5, origin.y + row.y + 5, window);
		assertEquals(name, item.getAccessibleName());
		item = captureUtility.getAccessibleContextAt(origin.x + row.x - row.height, origin.y + row.y + 5, window);
		assertEquals(name, item.getAccessibleName());

		// Outside the frame's own components, a popup item under the mouse is taken.
		JPopupMenu popup = new JPopupMenu();
		JMenuItem menuItem = popup.add(new JMenuItem("Copy"));
		// The popup is placed at y 240, below the 220-high frame and outside the frame's
		// components, and the mouse is moved onto its item.
		SwingUtilities.invokeAndWait(() -> popup.show(frame, 20, 240));
		CaptureTest.robot.waitForIdle();
		point = CaptureTest.center(menuItem);
		CaptureTest.robot.mouseMove(point.x, point.y);
		CaptureTest.robot.waitForIdle();
		Thread.sleep(300);
		assertSame(ac(menuItem), captureUtility.getAccessibleContextAt(point.x, point.y, window));
		SwingUtilities.invokeAndWait(() -> popup.setVisible(false));
		// After the popup is hidden, the mouse moves to empty screen so the old point has nothing
		// under it.
		CaptureTest.robot.mouseMove(600, 460);
		CaptureTest.robot.waitForIdle();
		Thread.sleep(300);
		// With nothing under the mouse, the relative search ends at the frame.
		assertSame(window, captureUtility.getAccessibleContextAt(point.x, point.y, window));
	}

	@Test
	void cleansHtml()
	{
		// The html tags and the <br> are dropped, joining "Save" and "file" into "Savefile".
		assertEquals("Savefile", new CaptureUtility().cleanHtml("<html>Save<br>file</html>"));
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>a < b", new CaptureUtility().cleanHtml("a <br>< b"));
	}
}
