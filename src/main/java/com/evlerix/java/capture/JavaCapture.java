/*
 * Captures a description of the Java GUI control at a screen point, or the one with keyboard
 * focus, through the Java Accessibility API and returns it as an XML string. The constructor
 * starts javaStartup on its own thread, and initCapture must load a rule configuration before any
 * capture succeeds. captureEventEx runs the configured control rules (captureControlInfo) and form
 * rules (captureFormInfo) against the chosen context and serialises both results. Each rule is a
 * tree of navigation steps and attribute tests that findTarget walks, moving through the
 * accessible tree with elementNavigateEx and filtering with isMatchedAttributeLogic. Failures come
 * back as short error strings or exception messages in place of the XML.
 */
package com.evlerix.java.capture;

import com.sun.java.accessibility.util.EventQueueMonitor;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleIcon;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleText;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JavaCapture implements Runnable
{
	/**
	 * Parsed capture rules set by initCapture; captureEventEx returns "error 4" while it is null,
	 * and captureControlInfo and captureFormInfo read its Controls and Forms lists.
	 */
	private TargetConfiguration.JavaAgentConfig JavaAgentConfig;
	private EventHandler EventHandler;
	
	// native method ---------------		
	public native void javaStartup();
	public native void javaShutdown();
	public native java.awt.Component jawtGetComponentFromNativeWindowHandle(int hWnd);
	// end native method -----------
	
	private static final String EnumJavaNavigateRoot = "EnumJavaNavigateRoot";
	/**
	 * These navigation tokens, together with EnumJavaNavigateRoot above, are compared by exact
	 * string match in elementNavigateEx; a value not among them makes it return null.
	 */
	private static final String EnumJavaNavigateNone = "EnumJavaNavigateNone";
	private static final String EnumJavaNavigateSelf = "EnumJavaNavigateSelf";
	private static final String EnumJavaNavigateChild = "EnumJavaNavigateChild";
	private static final String EnumJavaNavigateParent = "EnumJavaNavigateParent";
	private static final String EnumJavaNavigateLastChild = "EnumJavaNavigateLastChild";
	private static final String EnumJavaNavigateFirstChild = "EnumJavaNavigateFirstChild";
	private static final String EnumJavaNavigateNext = "EnumJavaNavigateNext";
	private static final String EnumJavaNavigatePrevious = "EnumJavaNavigatePrevious";
	private static final String EnumJavaNavigateLast = "EnumJavaNavigateLast";
	private static final String EnumJavaNavigateFirst = "EnumJavaNavigateFirst";
	private static final String EnumJavaNavigateLeft = "EnumJavaNavigateLeft";
	private static final String EnumJavaNavigateTop = "EnumJavaNavigateTop";
	private static final String EnumJavaNavigateRight = "EnumJavaNavigateRight";
	private static final String EnumJavaNavigateBottom = "EnumJavaNavigateBottom";
	private static final String EnumJavaNavigateUnkown = "EnumJavaNavigateUnkown";	
	private static final String EnumJavaNavigateActive = "EnumJavaNavigateActive";
	
	/**
	 * Tokens for ChildLogicMethod, compared by exact string match against configuration values.
	 */
	private static final String EnumLogicMethodAnd = "EnumLogicMethodAnd";
	private static final String EnumLogicMethodOr = "EnumLogicMethodOr";
	private static final String EnumLogicMethodNot = "EnumLogicMethodNot";
	
	/**
	 * Tokens for an attribute's CompareMethod: exact equality, case-insensitive substring, and
	 * case-insensitive equality.
	 */
	private static final String EnumStringCompareEqual = "EnumStringCompareEqual";
	private static final String EnumStringCompareContain = "EnumStringCompareContain";
	private static final String EnumStringCompareEqualIgnoreCase = "EnumStringCompareEqualIgnoreCase";
	
	/**
	 * Tokens for a navigate step's RepeatType; a null or any other value makes findTarget apply
	 * the step only once.
	 */
	private static final String EnumRepeatAny = "EnumRepeatAny";
	private static final String EnumRepeatNotAny = "EnumRepeatNotAny";
	private static final String EnumRepeatAll = "EnumRepeatAll";
	private static final String EnumRepeatNotAll = "EnumRepeatNotAll";
	
	/**
	 * Tokens for a location logic's CombineMethod: Or merges the found bounds into their union,
	 * while Unknown turns merging off.
	 */
	private static final String EnumCombineOr = "EnumCombineOr";
	private static final String EnumCombineUnkown = "EnumCombineUnkown";
		
	/**
	 * Loads the JavaCapture native library once, when the class is initialised, so the native
	 * methods above can be bound; doPrivileged lets the load proceed on this class's own
	 * permissions rather than those of whichever code triggered initialisation.
	 */
	static
	{ 
		AccessController.doPrivileged(new PrivilegedAction() 
		{ 
			public Object run() 
			{  
				System.loadLibrary("JavaCapture");
				return null; 
			} 
		}); 
	}	
	
	/**
	 * Registered by the constructor as a JVM shutdown hook, so javaShutdown runs on a separate
	 * thread when the JVM exits.
	 */
	private class ShutdownHook implements Runnable
	{
		public void run()
		{
			javaShutdown();
		}
	}	
	
	/**
	 * Publishes this instance and a new EventHandler through static fields of CaptureUtility, so
	 * other code reaches them without a reference, then loads JAWT and starts the native side. A
	 * second construction overwrites those fields and registers another shutdown hook.
	 */
	public JavaCapture()
	{  	
		CaptureUtility._javaCapture = this;
		CaptureUtility._eventHandler = new EventHandler();
		
		ShutdownHook hook = new ShutdownHook();
		Runtime.getRuntime().addShutdownHook(new Thread(hook));

		// The version check is a plain string comparison: for "1.8.0" the third character '8' is
		// greater than '4', so JAWT is loaded; for "1.3.1" it is not.
		String version = System.getProperty("java.version");
		if (version.compareTo("1.4.1") >= 0)
		{
			AccessController.doPrivileged(new PrivilegedAction()
			{
				public Object run() 
				{  
					System.loadLibrary("JAWT");
					return null; 
				}
			});
		}
		
		// The native startup thread starts only when initHWNDcalls reports success. Calling the
		// static isGUIInitialized first forces EventQueueMonitor's class initialisation on this
		// thread; its boolean result is ignored.
		if (CaptureUtility.initHWNDcalls() == true)
		{
			EventQueueMonitor.isGUIInitialized();	
			new Thread(this).start();
		}
	}	
	
	/**
	 * Construction alone does all the startup work.
	 */
	public static void main(String args[])
	{
		new JavaCapture();
	}	
	
	/**
	 * Body of the thread started by the constructor, so the constructor returns without waiting
	 * for javaStartup.
	 */
	public void run()
	{
		javaStartup();
	}
	
	/**
	 * Must be called before any capture; until it is, captureEventEx answers "error 4". Calling it
	 * again replaces the whole rule set.
	 */
	public void initCapture(String captureConfig)
	{
		TargetConfiguration targetConfiguration = new TargetConfiguration();
		this.JavaAgentConfig = targetConfiguration.loadConfiguration(captureConfig);
	}
	
	/**
	 * Captures the control that currently has keyboard focus. Returns "error 1" when no accessible
	 * context has focus, or an exception's message in place of XML, so callers must tell these
	 * strings apart from XML output.
	 */
	public String captureFocusEvent(int hWnd)
	{
		String result;			
		String exception;
		AccessibleContext parent;
		CaptureUtility captureUtility;
		
		try
		{
			captureUtility = new CaptureUtility();
			result = "error 1";
			// parent not use
			parent = captureUtility.getAccessibleContextWithFocus();
			if (parent == null)
				return result;				
			result = captureEvent(parent, parent, captureUtility);
		}
		catch(Exception ex)
		{
			exception = ex.getMessage();	
			return exception;
		}	
		return result;
	}
	
	/**
	 * Captures the control at screen point (x, y) inside the window with handle hWnd: the window's
	 * accessible context is resolved first and then searched for the point. Returns "error 2" when
	 * nothing is found there, or an exception's message.
	 */
	public String captureEvent(int hWnd, int x, int y)
	{
		String result;
		String exception;
		AccessibleContext parent;
		AccessibleContext element;	
		CaptureUtility captureUtility;	

		try
		{ 
			result = "error 2";		
			captureUtility = new CaptureUtility();
				
			parent = captureUtility.getAccessibleContextFromWindow(hWnd);
			element = captureUtility.getAccessibleContextAt(x, y, parent);
			if (element != null)
				result = captureEvent(parent, element, captureUtility);					
		}
		catch(Exception ex)
		{
			exception = ex.getMessage();
			return exception;
		}
		return result;
	}
	
	/**
	 * Only element is passed on; every rule is evaluated starting from the hit or focused control
	 * itself.
	 */
	private String captureEvent(AccessibleContext parent, AccessibleContext element, CaptureUtility captureUtility)
	{	
		if (element != null)
			return captureEventEx(element, captureUtility);
		else
			return "error 3";	
	}	
	
	/**
	 * Runs the control rules and the form rules against the same starting context, caps the label,
	 * value and caption at 1024 characters each, and serialises everything as one XML document.
	 * The configuration check comes first because both capture methods read JavaAgentConfig
	 * directly.
	 */
	protected String captureEventEx(AccessibleContext accessible, CaptureUtility captureUtility)
	{
		if (this.JavaAgentConfig == null)
			return "error 4";
		
		ControlInfor controlInfo = captureControlInfo(accessible, captureUtility);
		FormInfor formInfo = captureFormInfo(accessible, captureUtility);
		
		// Truncation keeps the output bounded, e.g. a 3000-character label is cut to its first
		// 1024 characters; the ID and location strings are not capped.
		if (controlInfo.ControlLabel.length() > 1024)
			controlInfo.ControlLabel = controlInfo.ControlLabel.substring(0, 1024);
		if (controlInfo.ControlValue.length() > 1024)
			controlInfo.ControlValue = controlInfo.ControlValue.substring(0, 1024);
		if (formInfo.FormCaption.length() > 1024)
			formInfo.FormCaption = formInfo.FormCaption.substring(0, 1024);
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder;
	    
		try 
		{
			builder = factory.newDocumentBuilder();
		} 
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			return e.getMessage();
		} 

		// Layout of the result: CaptureInformation holds ControlInformation (ID, Type, Name,
		// Value, Rectangle, Dropdown) followed by FormInformation (ID, Name, Rectangle). Every
		// value goes into a CDATA section, so characters such as < or & in captured text are
		// carried as written.
		DOMImplementation impl = builder.getDOMImplementation();
        Document doc = impl.createDocument(null, null, null);
        
        Element cap = doc.createElement("CaptureInformation");
        doc.appendChild(cap);
        
        Element ctr = doc.createElement("ControlInformation");
        Element frm = doc.createElement("FormInformation");                
        
        cap.appendChild(ctr);
        cap.appendChild(frm);
        
        Element ctr_ctr_id = doc.createElement("ID");
        Element ctr_typ = doc.createElement("Type");
        Element ctr_nam = doc.createElement("Name");
        Element ctr_val = doc.createElement("Value");
        Element ctr_rec = doc.createElement("Rectangle");
        Element ctr_dro = doc.createElement("Dropdown");
                    
        ctr.appendChild(ctr_ctr_id);
        ctr.appendChild(ctr_typ);
        ctr.appendChild(ctr_nam);
        ctr.appendChild(ctr_val);
        ctr.appendChild(ctr_rec);
        ctr.appendChild(ctr_dro);
            
        ctr_ctr_id.appendChild(doc.createCDATASection(controlInfo.ControlID));
        ctr_typ.appendChild(doc.createCDATASection(controlInfo.ControlType));
        ctr_nam.appendChild(doc.createCDATASection(controlInfo.ControlLabel));
        ctr_val.appendChild(doc.createCDATASection(controlInfo.ControlValue));
        ctr_rec.appendChild(doc.createCDATASection(controlInfo.ControlLocation));
        // Dropdown is always written as false.
        ctr_dro.appendChild(doc.createCDATASection("false"));
        
        Element frm_frm_id = doc.createElement("ID");
        Element frm_fnm = doc.createElement("Name");
        Element frm_frec = doc.createElement("Rectangle");
        
        frm.appendChild(frm_frm_id);
        frm.appendChild(frm_fnm);
        frm.appendChild(frm_frec);
        
        frm_frm_id.appendChild(doc.createCDATASection(formInfo.FormID));
        frm_fnm.appendChild(doc.createCDATASection(formInfo.FormCaption));
        frm_frec.appendChild(doc.createCDATASection(formInfo.FormLocation));
        
        DOMSource domSource = new DOMSource(doc);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer;
        try 
        {
            transformer = tf.newTransformer();
        } 
        catch (TransformerConfigurationException e) 
		{
			e.printStackTrace();
			
			return e.getMessage();
        }
        
        // The encoding is only named in the XML declaration, since output goes to a StringWriter
        // as characters; the indent-amount key is the Apache XSLT extension property, which sets
        // four-space indentation when the transformer honours it.
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        
        StringWriter sw = new StringWriter();  
        StreamResult sr = new StreamResult(sw);
        
        try 
        {
            transformer.transform(domSource, sr);
        } 
        catch (TransformerException e) 
        {
			e.printStackTrace();
			
			return e.getMessage();
        }

		return sw.toString();
	}
	
	/**
	 * Screen bounds as computed by CaptureUtility; every location the rules report comes from
	 * here.
	 */
	protected Rectangle getPosition(javax.accessibility.AccessibleContext element, CaptureUtility captureUtility)
	{
		return captureUtility.getAccessibleBoundsOnScreenFromContext(element);
	}
	
	/**
	 * Picks the first non-empty text in this order: accessible name, accessible description, the
	 * first non-empty icon description, then the text content from getText. A control with no name
	 * but the description "Save" yields "Save".
	 */
	protected String getName(javax.accessibility.AccessibleContext element, CaptureUtility captureUtility)
	{
		String text = element.getAccessibleName();
		if ((text != null) && (text.length() > 0))
			return text;
		
		text = element.getAccessibleDescription();
		if ((text != null) && (text.length() > 0))
			return text;
		
		AccessibleIcon[] icons = element.getAccessibleIcon();
		if ((icons != null) && (icons.length > 0))
		{
			for(int iIcon = 0; iIcon < icons.length; iIcon++)
			{
				String iconDescription = icons[iIcon].getAccessibleIconDescription();
				if ((iconDescription != null) && (iconDescription.length() > 0))
					return iconDescription;
			}
		}
		
		return getText(element, captureUtility);
	}
	
	/**
	 * Builds the text content through fallbacks: all characters of AccessibleText joined one by
	 * one, then the sentence at the element's centre, then the same two probes against the
	 * editable text interface (sentence first, characters last). Returns "" when the element
	 * exposes no text interface.
	 */
	protected String getText(javax.accessibility.AccessibleContext element, CaptureUtility captureUtility)
	{
		String text, sentence;
		int charCount, iChar, indexAtPoint;
		Point point;	
		
		AccessibleText accessibleText = element.getAccessibleText();
		if (accessibleText == null)
			return "";
		text = "";
		charCount = accessibleText.getCharCount();
		// Reads one character per call, so an n-character text costs n calls and n string
		// concatenations.
		for (iChar = 0; iChar < charCount; iChar++)
		{
			text += accessibleText.getAtIndex(AccessibleText.CHARACTER, iChar);
		}
		if (text.length() > 0)
			return text;
		
		Rectangle rcElement = captureUtility.getAccessibleBoundsOnScreenFromContext(element);
		// getIndexAtPoint takes a point in the element's own coordinates, so half the width and
		// height gives its centre: bounds of 200 by 20 give (100, 10).
		point = new Point(rcElement.width / 2, rcElement.height / 2);
		indexAtPoint = accessibleText.getIndexAtPoint(point);
		sentence = accessibleText.getAtIndex(AccessibleText.SENTENCE, indexAtPoint);
		// The null and empty checks let a failed lookup fall through to the next fallback instead
		// of returning nothing.
		if (sentence != null && sentence.length() > 0)
			return sentence;

		// try edit text - JTextField
		accessibleText = element.getAccessibleEditableText();
		if (accessibleText == null)
			return "";
		point = new Point(rcElement.width / 2, rcElement.height / 2);
		indexAtPoint = accessibleText.getIndexAtPoint(point);
		sentence = accessibleText.getAtIndex(AccessibleText.SENTENCE, indexAtPoint);
		if (sentence != null && sentence.length() > 0)
			return sentence;
		
		text = "";
		charCount = accessibleText.getCharCount();
		for (iChar = 0; iChar < charCount; iChar++)
		{
			text += accessibleText.getAtIndex(AccessibleText.CHARACTER, iChar);
		}
		return text;
	}
	
	/**
	 * Joins the accessible names of all selected children with single spaces, e.g. selected items
	 * Red and Blue give "Red Blue". Returns "" when the element has no selection interface or
	 * nothing is selected.
	 */
	protected String getSelection(javax.accessibility.AccessibleContext element, CaptureUtility captureUtility)
	{
		String text;
		int selCount, iSel;
		
		AccessibleSelection accessibleSelection = element.getAccessibleSelection();
		if (accessibleSelection == null)
			return "";
		
		text = "";
		selCount = accessibleSelection.getAccessibleSelectionCount();
		for (iSel = 0; iSel < selCount; iSel++)
		{
			Accessible acc = accessibleSelection.getAccessibleSelection(iSel);
			if (text.length() > 0)
				text += " ";
			text += acc.getAccessibleContext().getAccessibleName();
		}
		return text;
	}
	
	protected String getProperty(javax.accessibility.AccessibleContext element, String property, CaptureUtility captureUtility)
	{	
		if (property.compareTo("@name") == 0)
		{
			return getName(element, captureUtility);
		}
		else if (property.compareTo("@text") == 0)
		{
			return getText(element, captureUtility);
		}
		else if (property.compareTo("@selection") == 0)
		{
			return getSelection(element, captureUtility);
		}
		else if (property.compareTo("@sentence") == 0)
		{
			return getText(element, captureUtility);
		}		
		else if (property.compareTo("@description") == 0)
		{
			String text = element.getAccessibleDescription();
			if (text != null)
				return text;
			return "";
		}
		else if (property.compareTo("@empty") == 0)
			return "";
		else
			return property;
	}		

	/**
	 * Reads one attribute for attribute tests, matching the name ignoring case. Role and state set
	 * are given as their toString forms, and any other name gives the empty string, which an Equal
	 * test then matches only against an empty expected value.
	 */
	protected String getAttribute(AccessibleContext element, String name, CaptureUtility captureUtility)
	{
		String attValue = "";
		if (name.compareToIgnoreCase("name") == 0)
			attValue = element.getAccessibleName();
		else if (name.compareToIgnoreCase("role") == 0)
			attValue = element.getAccessibleRole().toString();
		else if (name.compareToIgnoreCase("states") == 0)
			attValue = element.getAccessibleStateSet().toString();
		
		// A control without a name compares as the empty string.
		if (attValue == null)
			attValue = "";
		return attValue;
	}
	
	/**
	 * Unpacks a navigate config into its type and count; a null element or config gives null.
	 */
	protected AccessibleContext elementNavigate(AccessibleContext rootElement, AccessibleContext activeElement, AccessibleContext element, TargetConfiguration.JavaNavigateConfig navigate, CaptureUtility captureUtility)
	{
		if (element == null) return null;
		if (navigate == null) return null;
		
		return elementNavigateEx(rootElement, activeElement, element, navigate.NavigateType, navigate.NavigateCount, captureUtility);
	}	
	
	/**
	 * Moves from element by one navigation token and returns the context reached, or null when the
	 * move is impossible or the token is unknown. Root and Active return the contexts passed in,
	 * whatever element is; Self, None and Unknown return element unchanged. navigateCount is an
	 * index for Child, a number of steps for Parent, FirstChild, LastChild, Next and Previous, and
	 * is ignored by the others.
	 */
	protected AccessibleContext elementNavigateEx(AccessibleContext rootElement, AccessibleContext activeElement, AccessibleContext element, String navigateType, int navigateCount, CaptureUtility captureUtility)
	{
		if (element == null) return null;
		if (navigateType == null) return null;
		
		if (navigateType.compareTo(EnumJavaNavigateRoot) == 0)
		{
			return rootElement;
		}
		else if (navigateType.compareTo(EnumJavaNavigateActive) == 0)
		{
			return activeElement;
		}
		else if (navigateType.compareTo(EnumJavaNavigateUnkown) == 0)
		{
			return element;
		}
		else if (navigateType.compareTo(EnumJavaNavigateNone) == 0)
		{
			return element;
		}		
		else if (navigateType.compareTo(EnumJavaNavigateSelf) == 0)
		{
			return element;
		}
		else if (navigateType.compareTo(EnumJavaNavigateChild) == 0)
		{
			// The count is a zero-based child index, e.g. count 2 picks the third child, checked
			// against the child count first.
			if ((navigateCount >= 0) && (navigateCount < element.getAccessibleChildrenCount()))
			{
				Accessible accessible = element.getAccessibleChild(navigateCount);
				if (accessible != null)
					return accessible.getAccessibleContext();
				else
					return null;
			}
			else
				return null;
		}
		else if (navigateType.compareTo(EnumJavaNavigateParent) == 0)
		{
			int i;
			AccessibleContext result;
			
			// Climbs navigateCount parents; count 0 returns element itself, count 2 returns the
			// grandparent, and running out of ancestors gives null.
			result = element;
			for (i = 0; i < navigateCount; i++)
			{
				result = captureUtility.getAccessibleParentFromContext(result);
				if (result == null)
					return null;					
			}
			return result;
		}
		else if (navigateType.compareTo(EnumJavaNavigateLastChild) == 0)
		{
			int i;
			Accessible accessible;
			AccessibleContext result;
			// Descends navigateCount levels, each time into the last child; count 0 returns
			// element.
			result = element;
			for (i = 0; i < navigateCount; i++)
			{
				accessible = result.getAccessibleChild(result.getAccessibleChildrenCount() - 1);
				if (accessible == null)
					return null;
				result = accessible.getAccessibleContext();
				if (result == null)
					return null;
			}
			return result;
		}
		else if (navigateType.compareTo(EnumJavaNavigateFirstChild) == 0)
		{
			int i;
			Accessible accessible;
			AccessibleContext result;
			// Same descent as LastChild but always into child 0.
			result = element;
			for (i = 0; i < navigateCount; i++)
			{
				accessible = result.getAccessibleChild(0);
				if (accessible == null)
					return null;
				result = accessible.getAccessibleContext();
				if (result == null)
					return null;
			}
			return result;	
		}
		else if (navigateType.compareTo(EnumJavaNavigateNext) == 0)
		{			
			AccessibleContext parent = captureUtility.getAccessibleParentFromContext(element);
			if (parent == null)
				return null;
		
			int childrenCount = parent.getAccessibleChildrenCount();
			int indexInParent = element.getAccessibleIndexInParent();
		
			// Sibling at indexInParent + navigateCount: with 5 siblings and the element at index
			// 2, count 1 gives index 3, while count 3 gives index 5, which fails the bound and
			// yields null.
			if (childrenCount > indexInParent + navigateCount)
			{
				Accessible accessible = parent.getAccessibleChild(indexInParent + navigateCount);
				if (accessible == null)
					return null;
					
				return accessible.getAccessibleContext();
			}
			else
				return null;
		}
		else if (navigateType.compareTo(EnumJavaNavigatePrevious) == 0)
		{
			AccessibleContext parent = captureUtility.getAccessibleParentFromContext(element);
			if (parent == null)
				return null;
			
			int indexInParent = element.getAccessibleIndexInParent();
			
			// Sibling at indexInParent - navigateCount: index 2 with count 2 gives index 0, with
			// count 3 gives null.
			if (indexInParent - navigateCount >= 0)
			{
				Accessible accessible = parent.getAccessibleChild(indexInParent - navigateCount);
				if (accessible == null)
					return null;
					
				return accessible.getAccessibleContext();
			}
			else
				return null;
		}
		else if (navigateType.compareTo(EnumJavaNavigateLast) == 0)
		{
			Accessible accessible;
	
			// Last and First return the parent's last or first child, which may be element itself.
			AccessibleContext parent = captureUtility.getAccessibleParentFromContext(element);
			if (parent == null)
				return null;
			int childrenCount = parent.getAccessibleChildrenCount();
			accessible = parent.getAccessibleChild(childrenCount - 1);
			if (accessible != null)
				return accessible.getAccessibleContext();
			else
				return null;
		}
		else if (navigateType.compareTo(EnumJavaNavigateFirst) == 0)
		{
			Accessible accessible;
			AccessibleContext parent;
			
			parent = captureUtility.getAccessibleParentFromContext(element);
			if (parent == null)
				return null;
			
			accessible = parent.getAccessibleChild(0);
			if (accessible != null)
				return accessible.getAccessibleContext();
			else
				return null;
		}	
		else if (navigateType.compareTo(EnumJavaNavigateLeft) == 0)
		{
			return navigateLeft(element, captureUtility);
		}		
		else if (navigateType.compareTo(EnumJavaNavigateTop) == 0)
		{
			return navigateTop(element, captureUtility);
		}		
		else if (navigateType.compareTo(EnumJavaNavigateRight) == 0)
		{
			return navigateRight(element, captureUtility);
		}		
		else if (navigateType.compareTo(EnumJavaNavigateBottom) == 0)
		{
			return navigateBottom(element, captureUtility);
		}						
		else
			return null;
	}
	
	/**
	 * Finds the visible control to the left of element. Siblings that are visible or showing, lie
	 * left of the element and overlap it vertically are candidates, and each accepted candidate
	 * moves rcParent.x to its own x, which becomes the bound for later candidates. When a parent
	 * yields no candidate, the search climbs one level, now excluding that parent, and stops at
	 * the container roles listed below.
	 */
	protected AccessibleContext navigateLeft(AccessibleContext element, CaptureUtility captureUtility)
	{
		int iChild;
		Rectangle rcElement;
			
		rcElement = captureUtility.getAccessibleBoundsOnScreenFromContext(element);	
		Accessible parent = element.getAccessibleParent();
		while (parent != null)
		{
			AccessibleContext parentContext = parent.getAccessibleContext();
			
			Rectangle rcParent = captureUtility.getAccessibleBoundsOnScreenFromContext(parentContext);
			AccessibleContext resultContext = null;
				
			for (iChild = 0; iChild < parentContext.getAccessibleChildrenCount(); iChild++)
			{
				Accessible child = parentContext.getAccessibleChild(iChild);
				AccessibleContext childContext = child.getAccessibleContext();
				if (childContext == element)
					continue;
					
				childContext.getAccessibleRole();
					
				AccessibleStateSet states = childContext.getAccessibleStateSet();
				if (!(states.contains(AccessibleState.VISIBLE) || states.contains(AccessibleState.SHOWING)))
					continue;
					
				Rectangle rect = captureUtility.getAccessibleBoundsOnScreenFromContext(childContext);
					
				if (rect.x + rect.width > rcParent.x && rect.x < rcElement.x)
				{
					// Vertical overlap test: with the element at y 100 and height 20, a candidate
					// at y 90 with height 15 overlaps (90 <= 120 and 105 >= 100), while one at y
					// 130 does not.
					if (rect.y <= rcElement.y + rcElement.height && rect.y + rect.height >= rcElement.y)
					{	
						rcParent.x = rect.x;
						resultContext = childContext;
					}
				}
			}
			
			if (resultContext != null)
				return resultContext;
				
			// Containers such as windows, dialogs, lists, tables and tab pages end the search with
			// null, so a neighbour is never taken from outside the enclosing group.
			AccessibleRole role = parentContext.getAccessibleRole();
			if (role == AccessibleRole.LAYERED_PANE 
				|| role == AccessibleRole.PAGE_TAB
				|| role == AccessibleRole.PAGE_TAB_LIST
				|| role == AccessibleRole.LIST
				|| role == AccessibleRole.DESKTOP_PANE 
				|| role == AccessibleRole.FRAME 
				|| role == AccessibleRole.INTERNAL_FRAME
				|| role == AccessibleRole.WINDOW
				|| role == AccessibleRole.TREE
				|| role == AccessibleRole.DIALOG
				|| role == AccessibleRole.GROUP_BOX
				|| role == AccessibleRole.MENU
				|| role == AccessibleRole.MENU_BAR
				|| role == AccessibleRole.SPLIT_PANE
				|| role == AccessibleRole.TABLE
				|| role == AccessibleRole.TOOL_BAR)
				return null;
				
			element = parentContext;
			parent = parentContext.getAccessibleParent();		
		}
		return null;
	}
	
	/**
	 * Finds the visible control above element by the same scheme as navigateLeft, using vertical
	 * positions: candidates start above the element's top and overlap it horizontally, and
	 * rcParent.y moves to each accepted candidate's top. The climb stops at the same container
	 * roles.
	 */
	protected AccessibleContext navigateTop(AccessibleContext element, CaptureUtility captureUtility)
	{
		int iChild;
		Rectangle rcElement;
			
		rcElement = captureUtility.getAccessibleBoundsOnScreenFromContext(element);	
		Accessible parent = element.getAccessibleParent();
		while (parent != null)
		{
			AccessibleContext parentContext = parent.getAccessibleContext();
			
			Rectangle rcParent = captureUtility.getAccessibleBoundsOnScreenFromContext(parentContext);
			AccessibleContext resultContext = null;
				
			for (iChild = 0; iChild < parentContext.getAccessibleChildrenCount(); iChild++)
			{
				Accessible child = parentContext.getAccessibleChild(iChild);
				AccessibleContext childContext = child.getAccessibleContext();
				if (childContext == element)
					continue;
				
				AccessibleStateSet states = childContext.getAccessibleStateSet();
				if (!(states.contains(AccessibleState.VISIBLE) || states.contains(AccessibleState.SHOWING)))
					continue;
					
				Rectangle rect = captureUtility.getAccessibleBoundsOnScreenFromContext(childContext);
					
				if (rect.y + rect.height > rcParent.y && rect.y < rcElement.y)
				{
					// Horizontal overlap test: an element at x 50 with width 100 accepts a
					// candidate spanning 140 to 200 (140 <= 150 and 200 >= 50).
					if (rect.x <= rcElement.x + rcElement.width && rect.x + rect.width >= rcElement.x)
					{	
						rcParent.y = rect.y;
						resultContext = childContext;
					}
				}
			}
			
			if (resultContext != null)
				return resultContext;
				
			AccessibleRole role = parentContext.getAccessibleRole();
			if (role == AccessibleRole.LAYERED_PANE 
				|| role == AccessibleRole.PAGE_TAB
				|| role == AccessibleRole.PAGE_TAB_LIST
				|| role == AccessibleRole.LIST
				|| role == AccessibleRole.DESKTOP_PANE 
				|| role == AccessibleRole.FRAME 
				|| role == AccessibleRole.INTERNAL_FRAME
				|| role == AccessibleRole.WINDOW
				|| role == AccessibleRole.TREE
				|| role == AccessibleRole.DIALOG
				|| role == AccessibleRole.GROUP_BOX
				|| role == AccessibleRole.MENU
				|| role == AccessibleRole.MENU_BAR
				|| role == AccessibleRole.SPLIT_PANE
				|| role == AccessibleRole.TABLE
				|| role == AccessibleRole.TOOL_BAR)
				return null;
						
			element = parentContext;
			parent = parentContext.getAccessibleParent();		
		}
		return null;
	}	
	
	/**
	 * Finds the visible control to the right of element: candidates overlap it vertically and have
	 * a right edge beyond the element's right edge but inside the current bound. Each accepted
	 * candidate pulls the bound's right edge back to its own, so the nearest right edge wins: with
	 * element right 100, parent right 500 and candidate right edges 300, 200, 250 in that order,
	 * 300 then 200 are accepted and 250 is rejected.
	 */
	protected AccessibleContext navigateRight(AccessibleContext element, CaptureUtility captureUtility)
	{
		int iChild;
		Rectangle rcElement;
			
		rcElement = captureUtility.getAccessibleBoundsOnScreenFromContext(element);	
		Accessible parent = element.getAccessibleParent();
		while (parent != null)
		{
			AccessibleContext parentContext = parent.getAccessibleContext();
			
			Rectangle rcParent = captureUtility.getAccessibleBoundsOnScreenFromContext(parentContext);
			AccessibleContext resultContext = null;
				
			for (iChild = 0; iChild < parentContext.getAccessibleChildrenCount(); iChild++)
			{
				Accessible child = parentContext.getAccessibleChild(iChild);
				AccessibleContext childContext = child.getAccessibleContext();
				if (childContext == element)
					continue;
					
				AccessibleStateSet states = childContext.getAccessibleStateSet();
				if (!(states.contains(AccessibleState.VISIBLE) || states.contains(AccessibleState.SHOWING)))
					continue;
					
				Rectangle rect = captureUtility.getAccessibleBoundsOnScreenFromContext(childContext);
					
				if (rect.x + rect.width < rcParent.x + rcParent.width && rect.x + rect.width > rcElement.x + rcElement.width)
				{
					if (rect.y <= rcElement.y + rcElement.height && rect.y + rect.height >= rcElement.y)
					{	
						rcParent.width = rect.x + rect.width - rcParent.x;
						resultContext = childContext;
					}
				}
			}
			
			if (resultContext != null)
				return resultContext;
				
			AccessibleRole role = parentContext.getAccessibleRole();
			if (role == AccessibleRole.LAYERED_PANE 
				|| role == AccessibleRole.PAGE_TAB
				|| role == AccessibleRole.PAGE_TAB_LIST
				|| role == AccessibleRole.LIST
				|| role == AccessibleRole.DESKTOP_PANE 
				|| role == AccessibleRole.FRAME 
				|| role == AccessibleRole.INTERNAL_FRAME
				|| role == AccessibleRole.WINDOW
				|| role == AccessibleRole.TREE
				|| role == AccessibleRole.DIALOG
				|| role == AccessibleRole.GROUP_BOX
				|| role == AccessibleRole.MENU
				|| role == AccessibleRole.MENU_BAR
				|| role == AccessibleRole.SPLIT_PANE
				|| role == AccessibleRole.TABLE
				|| role == AccessibleRole.TOOL_BAR)
				return null;
						
			element = parentContext;
			parent = parentContext.getAccessibleParent();		
		}
		return null;
	}
	
	/**
	 * Finds the visible control below element in the same way as navigateRight, using bottom
	 * edges: each accepted candidate pulls the bound's bottom back to its own bottom edge, so the
	 * candidate whose bottom edge lies nearest below the element's bottom is returned.
	 */
	protected AccessibleContext navigateBottom(AccessibleContext element, CaptureUtility captureUtility)
	{
		int iChild;
		Rectangle rcElement;
			
		rcElement = captureUtility.getAccessibleBoundsOnScreenFromContext(element);	
		Accessible parent = element.getAccessibleParent();
		while (parent != null)
		{
			AccessibleContext parentContext = parent.getAccessibleContext();
			
			Rectangle rcParent = captureUtility.getAccessibleBoundsOnScreenFromContext(parentContext);
			AccessibleContext resultContext = null;
				
			for (iChild = 0; iChild < parentContext.getAccessibleChildrenCount(); iChild++)
			{
				Accessible child = parentContext.getAccessibleChild(iChild);
				AccessibleContext childContext = child.getAccessibleContext();
				if (childContext == element)
					continue;
				
				AccessibleStateSet states = childContext.getAccessibleStateSet();
				if (!(states.contains(AccessibleState.VISIBLE) || states.contains(AccessibleState.SHOWING)))
					continue;
					
				Rectangle rect = captureUtility.getAccessibleBoundsOnScreenFromContext(childContext);
					
				if (rect.y + rect.height < rcParent.y + rcParent.height && rect.y + rect.height > rcElement.y + rcElement.height)
				{
					if (rect.x <= rcElement.x + rcElement.width && rect.x + rect.width >= rcElement.x)
					{	
						rcParent.height = rect.y + rect.height - rcParent.y;
						resultContext = childContext;
					}
				}
			}
			
			if (resultContext != null)
				return resultContext;
				
			AccessibleRole role = parentContext.getAccessibleRole();
			if (role == AccessibleRole.LAYERED_PANE 
				|| role == AccessibleRole.PAGE_TAB
				|| role == AccessibleRole.PAGE_TAB_LIST
				|| role == AccessibleRole.LIST
				|| role == AccessibleRole.DESKTOP_PANE 
				|| role == AccessibleRole.FRAME 
				|| role == AccessibleRole.INTERNAL_FRAME
				|| role == AccessibleRole.WINDOW
				|| role == AccessibleRole.TREE
				|| role == AccessibleRole.DIALOG
				|| role == AccessibleRole.GROUP_BOX
				|| role == AccessibleRole.MENU
				|| role == AccessibleRole.MENU_BAR
				|| role == AccessibleRole.SPLIT_PANE
				|| role == AccessibleRole.TABLE
				|| role == AccessibleRole.TOOL_BAR)
				return null;
						
			element = parentContext;
			parent = parentContext.getAccessibleParent();		
		}
		return null;
	}	
	
	/**
	 * Evaluates an attribute-logic tree against element. The node's own attribute test must pass
	 * first; then its child logics are combined by ChildLogicMethod: Or passes when any child
	 * passes, And when all pass, Not when none pass, and any other method fails only when the last
	 * child fails. A node with an empty or null child list passes if its own test passed.
	 */
	protected boolean isMatchedAttributeLogic(AccessibleContext rootElement, AccessibleContext activeElement, AccessibleContext element, TargetConfiguration.JavaAttributeLogicConfig attributeLogic, CaptureUtility captureUtility)
	{
		int i;
		boolean result;
		
		if (attributeLogic.Attribute != null)
		{
			TargetConfiguration.JavaAttributeConfig attribute = attributeLogic.Attribute;			
			
			String attValue = attribute.Value;
			String value = getAttribute(element, attribute.Name, captureUtility);
			
			// The expected value may come from another element: a leading $ reads the named
			// attribute from rootElement and a leading # from activeElement, and each following @
			// first moves one parent up, stopping at the top. For example "$@@role" compares
			// against the role of the root's grandparent, and "#states" against the active
			// element's state set.
			if (attValue.indexOf("$") == 0)
			{
				AccessibleContext reference = rootElement;
				attValue = attValue.substring(1);
				while (attValue.indexOf("@") == 0)
				{
					AccessibleContext temp = captureUtility.getAccessibleParentFromContext(reference);
					if (temp == null)
						break;
					reference = temp;
					
					attValue = attValue.substring(1);
				}
				
				attValue = getAttribute(reference, attValue, captureUtility);
			}
			else if (attValue.indexOf("#") == 0)
			{
				AccessibleContext reference = activeElement;
				attValue = attValue.substring(1);
				while (attValue.indexOf("@") == 0)
				{
					AccessibleContext temp = captureUtility.getAccessibleParentFromContext(reference);
					if (temp == null)
						break;
					reference = temp;
					
					attValue = attValue.substring(1);
				}
				
				attValue = getAttribute(reference, attValue, captureUtility);
			}	
			else if (attValue.indexOf("!") == 0)
			{
				AccessibleContext reference = activeElement;
				attValue = attValue.substring(1);
				while (attValue.indexOf("@") == 0)
				{
					AccessibleContext temp = captureUtility.getAccessibleParentFromContext(reference);
					if (temp == null)
						break;
					reference = temp;
					
					attValue = attValue.substring(1);
				}
				
				attValue = getAttribute(reference, attValue, captureUtility);
			}						
			
			// An unrecognised compare method applies no test, so the attribute part then passes.
			// Contain ignores case: "Push Button" contains "button".
			if (attribute.CompareMethod.compareTo(EnumStringCompareEqual) == 0)
			{
				if (value.compareTo(attValue) != 0)
					return false;
			}
			else if (attribute.CompareMethod.compareTo(EnumStringCompareContain) == 0)
			{
				if (value.toLowerCase().indexOf(attValue.toLowerCase()) < 0)
					return false;
			}
			else if (attribute.CompareMethod.compareTo(EnumStringCompareEqualIgnoreCase) == 0)
			{
				if (value.compareToIgnoreCase(attValue) != 0)
					return false;
			}
			
		}
		result = true;
		// Or starts from false and needs a passing child; the other methods start from true and
		// return early on the first decisive child.
		if (attributeLogic.ChildLogics != null)
		{
			if (attributeLogic.ChildLogics.size() > 0)
			{
				if (attributeLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodOr) == 0)
					result = false;
				else
					result = true;
			}
			
			for (i = 0; i < attributeLogic.ChildLogics.size(); i++)
			{
				if (isMatchedAttributeLogic(rootElement, activeElement, element, attributeLogic.ChildLogics.get(i), captureUtility))
				{
					if (attributeLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodOr) == 0)
					{
						result = true;
						return result;
					}
					else if (attributeLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodNot) == 0)
					{
						return false;
					}		
				}
				else
				{
					if (attributeLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodAnd) == 0)
						return false;
					else if (attributeLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodNot) == 0)
					{
						// pass
					}
					else if (i == attributeLogic.ChildLogics.size() - 1)
					{
						return false;
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Outcome of findTarget: whether the logic matched, plus the element and navigate step chosen
	 * as target, which stay null when it matched but no step was marked IsTarget.
	 */
	protected class TargetResult
	{
		public boolean matched;
		public AccessibleContext element;
		public TargetConfiguration.JavaNavigateConfig navigate;
		
		public TargetResult(boolean m, AccessibleContext e, TargetConfiguration.JavaNavigateConfig n)
		{
			matched = m;
			element = e;
			navigate = n;
		}
	}
	
	/**
	 * Evaluates a navigate-logic tree starting at element. The node's Navigate step moves to a new
	 * element (ele) and filters it by attribute logic; the child logics are then evaluated from
	 * ele and combined by ChildLogicMethod as in isMatchedAttributeLogic. The returned target is
	 * the first element and step reported by a matching child, or else ele with this node's step
	 * when that step has IsTarget set. rootElement and activeElement pass down unchanged, so Root
	 * and Active steps and $ or # values refer back to them.
	 */
	protected TargetResult findTarget(AccessibleContext rootElement, AccessibleContext activeElement, AccessibleContext element, TargetConfiguration.JavaNavigateLogicConfig navigateLogic, CaptureUtility captureUtility)
	{		
		int i, iChild, childCount;
		boolean matched;
		TargetResult tempResult;
		TargetResult result;
		AccessibleContext ele = element;
		
		if (navigateLogic.Navigate != null)
		{			
			// A repeat type turns the step into a search over many candidates: Any matches on the
			// first candidate that passes, NotAny fails on the first that passes, All fails on the
			// first that fails, and NotAll matches on the first that fails. Here the child logics
			// are combined inside the candidate loop, and the method returns without reaching the
			// shared child evaluation further down.
			if (navigateLogic.Navigate.RepeatType != null 
				&& (navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatAny) == 0
					|| navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatNotAny) == 0
					|| navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatAll) == 0
					|| navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatNotAll) == 0))
			{
				result = new TargetResult(false, null, null);
				// For Child the candidates are the element's children in index order, each reached
				// with its index as the count; children failing the step's attribute logic are
				// skipped.
				if (navigateLogic.Navigate.NavigateType.compareTo(this.EnumJavaNavigateChild) == 0)
				{
					childCount = element.getAccessibleChildrenCount();
					for (iChild = 0; iChild < childCount; iChild++)
					{
						ele = elementNavigateEx(rootElement, activeElement, element, navigateLogic.Navigate.NavigateType, iChild, captureUtility);
						
						if (ele == null)
							return new TargetResult(false, null, null);
						
						if (navigateLogic.Navigate.AttributeLogic != null)
						{
							if (isMatchedAttributeLogic(rootElement, activeElement, ele, navigateLogic.Navigate.AttributeLogic, captureUtility) == false)
								continue;
						}
							
						// Each candidate starts without a target, so one that is rejected leaves
						// none.
						result.element = null;
						result.navigate = null;
						matched = true;
						if (navigateLogic.ChildLogics != null)
						{
							if (navigateLogic.ChildLogics.size() > 0)
							{
								if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodOr) == 0)
									matched = false;
								else
									matched = true;
							}
							
							for (i = 0; i < navigateLogic.ChildLogics.size(); i++)
							{
								tempResult = findTarget(rootElement, activeElement, ele, navigateLogic.ChildLogics.get(i), captureUtility);
								
								if (tempResult.matched)
								{
									matched = true;
										
									if (result.element == null && result.navigate == null)
									{
										if (tempResult.element != null && tempResult.navigate != null)
										{
											result.element = tempResult.element;
											result.navigate = tempResult.navigate;						
										}								
									}
									
									if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodOr) == 0)
									{
										// matched has value;
										break;
									}
									else if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodNot) == 0)
									{
										matched = false;
										break;
									}
								}
								else
								{
									if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodAnd) == 0)
									{
										matched = false;
										break;
									}
									else if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodNot) == 0)
									{
										// pass
									}
									else if (i == navigateLogic.ChildLogics.size() - 1)
									{
										matched = false;
									}
								}
							}
						}
						
						if (navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatAny) == 0)
						{
							if (matched == true)
							{
								result.matched = true;
								
								if (result.element == null && result.navigate == null)
								{
									if (navigateLogic.Navigate.IsTarget == true)
									{
										result.element = ele;
										result.navigate = navigateLogic.Navigate;
									}							
								}
								
								return result;
							}
						}
						else if (navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatNotAny) == 0)
						{
							if (matched == true)
							{
								result.matched = false;
								result.element = null;
								result.navigate = null;
								return result; 
							}
						}
						else if (navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatAll) == 0)
						{
							if (matched == false)
							{
								result.matched = false;
								result.element = null;
								result.navigate = null;
								return result; 
							}
						}
						else if (navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatNotAll) == 0)
						{
							if (matched == false)
							{
								result.matched = true;
								
								if (result.element == null && result.navigate == null)
								{
									if (navigateLogic.Navigate.IsTarget == true)
									{
										result.element = ele;
										result.navigate = navigateLogic.Navigate;
									}							
								}
																
								return result; 
							}
						}
					}
				}
				else
				{
					// For any other step type the step is applied repeatedly from the last
					// candidate, e.g. Next with count 1 walks the following siblings one by one
					// and Parent with count 1 walks the ancestors. The walk ends when the step
					// yields null or the same element again (Self, Root, a count of 0), with ele
					// back on the last candidate.
					AccessibleContext last = null;
					ele = element;
					while (ele != null)
					{
						ele = elementNavigate(rootElement, activeElement, ele, navigateLogic.Navigate, captureUtility);
							
						if (ele == null || ele == last)
						{
							ele = last;
							break;
						}
						last = ele;
						
						if (navigateLogic.Navigate.AttributeLogic != null)
						{
							if (isMatchedAttributeLogic(rootElement, activeElement, ele, navigateLogic.Navigate.AttributeLogic, captureUtility) == false)
								continue;
						}
						
						result.element = null;
						result.navigate = null;
						matched = true;
						if (navigateLogic.ChildLogics != null)
						{
							if (navigateLogic.ChildLogics.size() > 0)
							{
								if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodOr) == 0)
									matched = false;
								else
									matched = true;
							}
							
							for (i = 0; i < navigateLogic.ChildLogics.size(); i++)
							{
								tempResult = findTarget(rootElement, activeElement, ele, navigateLogic.ChildLogics.get(i), captureUtility);
								
								if (tempResult.matched)
								{
									matched = true;
										
									if (result.element == null && result.navigate == null)
									{
										if (tempResult.element != null && tempResult.navigate != null)
										{
											result.element = tempResult.element;
											result.navigate = tempResult.navigate;						
										}								
									}
									
									if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodOr) == 0)
									{
										// matched has value
										break;
									}
									else if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodNot) == 0)
									{
										matched = false;
										break;
									}		
								}
								else
								{
									if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodAnd) == 0)
									{
										matched = false;
										break;
									}
									else if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodNot) == 0)
									{
										// pass
									}
									else if (i == navigateLogic.ChildLogics.size() - 1)
									{
										matched = false;
									}
								}
							}
						}
						if (navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatAny) == 0)
						{
							if (matched == true)
							{
								result.matched = true;
								
								if (result.element == null && result.navigate == null)
								{
									if (navigateLogic.Navigate.IsTarget == true)
									{
										result.element = ele;
										result.navigate = navigateLogic.Navigate;
									}							
								}
								
								return result;
							}
						}
						else if (navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatNotAny) == 0)
						{
							if (matched == true)
							{
								result.matched = false;
								result.element = null;
								result.navigate = null;
								return result; 
							}
						}
						else if (navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatAll) == 0)
						{
							if (matched == false)
							{
								result.matched = false;
								result.element = null;
								result.navigate = null;
								return result; 
							}
						}
						else if (navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatNotAll) == 0)
						{
							if (matched == false)
							{
								result.matched = true;
								
								if (result.element == null && result.navigate == null)
								{
									if (navigateLogic.Navigate.IsTarget == true)
									{
										result.element = ele;
										result.navigate = navigateLogic.Navigate;
									}							
								}
																
								return result; 
							}
						}
					}
				}	
				
				// Reached only after the loop tried every candidate without an early return, so
				// NotAny (none passed) and All (none failed) succeed here; ele is then the last
				// candidate, or for Child element itself when it has no children. Any and NotAll
				// reaching this point stay unmatched.
				if (navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatNotAny) == 0)
				{
					result.matched = true;
								
					if (result.element == null && result.navigate == null)
					{
						if (navigateLogic.Navigate.IsTarget == true)
						{
							result.element = ele;
							result.navigate = navigateLogic.Navigate;
						}							
					}
				}
				
				if (navigateLogic.Navigate.RepeatType.compareTo(this.EnumRepeatAll) == 0)
				{
					result.matched = true;
								
					if (result.element == null && result.navigate == null)
					{
						if (navigateLogic.Navigate.IsTarget == true)
						{
							result.element = ele;
							result.navigate = navigateLogic.Navigate;
						}							
					}
				}
					
				return result;				
			}
			else
			{
				// Without a repeat type the step is applied once; a null move or a failed
				// attribute test makes the whole node unmatched.
				ele = elementNavigate(rootElement, activeElement, element, navigateLogic.Navigate, captureUtility);
				
				if (ele == null)
					return new TargetResult(false, null, null);
				
				if (navigateLogic.Navigate.AttributeLogic != null)
				{
					if (isMatchedAttributeLogic(rootElement, activeElement, ele, navigateLogic.Navigate.AttributeLogic, captureUtility) == false)
						return new TargetResult(false, null, null);
				}
			}
		}
		
		// Shared evaluation for single steps and for nodes without a Navigate step; in the latter
		// case ele is still element, so the child logics start from the same place.
		result = new TargetResult(true, null, null);
		
		if (navigateLogic.ChildLogics != null)
		{
			if (navigateLogic.ChildLogics.size() > 0)
			{
				if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodOr) == 0)
					result.matched = false;
				else
					result.matched = true;
			}
			
			for (i = 0; i < navigateLogic.ChildLogics.size(); i++)
			{
				tempResult = findTarget(rootElement, activeElement, ele, navigateLogic.ChildLogics.get(i), captureUtility);
				
				// The first matching child that carries a target fixes the result's element and
				// navigate; later children can still decide matched but never replace the target.
				if (tempResult.matched)
				{								
					if (result.element == null && result.navigate == null)
					{
						if (tempResult.element != null && tempResult.navigate != null)
						{
							result.element = tempResult.element;
							result.navigate = tempResult.navigate;						
						}								
					}
					
					if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodOr) == 0)
					{
						result.matched = true;
						// matched has value					
						break;
					}
					else if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodNot) == 0)
					{
						// Not fails as soon as one child matches and passes only when every child
						// fails.
						result.matched = false;
						result.element = null;
						result.navigate = null;
						return result;
					}		
				}
				else
				{
					if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodAnd) == 0)
					{
						result.matched = false;
						result.element = null;
						result.navigate = null;
						return result;
					}
					else if (navigateLogic.ChildLogicMethod.compareTo(this.EnumLogicMethodNot) == 0)
					{
						// pass
					}
					else if (i == navigateLogic.ChildLogics.size() - 1)
					{
						// Reaching the last child without a decisive match fails the node; for Or
						// this means no child matched.
						result.matched = false;
						result.element = null;
						result.navigate = null;
						return result;
					}
				}
			}
		}
			
		{
			// The node's own step becomes the target only when no child supplied one and the step
			// is marked IsTarget.
			if (navigateLogic.Navigate != null)
			{
				if (result.element == null && result.navigate == null)
				{
					if (navigateLogic.Navigate.IsTarget == true)
					{
						result.element = ele;
						result.navigate = navigateLogic.Navigate;
					}							
				}
			}
		}		

		return result;
	}
	
	protected ControlInfor captureControlInfo(AccessibleContext element, CaptureUtility captureUtility)
	{
		int i;
		
		List<TargetConfiguration.JavaControlConfig> controls = JavaAgentConfig.Controls;
		
		String controlType="", controlValue="", controlLabel="";
		Rectangle controlLocation = new Rectangle(0,0,0,0);
		
		for (i = 0; i < controls.size(); i++)
		{
			TargetConfiguration.JavaControlConfig control = controls.get(i);
			
			// The captured element serves as root, active and start element for the type test.
			TargetResult target = findTarget(element, element, element, control.TypeLogic, captureUtility);
			if (target.matched == true && target.element != null && target.navigate != null)
			{
				controlType = control.Control;
				
				if (control.LabelLogic != null)
				{
					TargetResult label = findTarget(target.element, element, target.element, control.LabelLogic, captureUtility);
					if (label.matched == true && label.navigate != null && label.element != null)
					{
						// A non-empty CustomData on the label step picks a property keyword or
						// fixed text through getProperty.
						if (label.navigate.CustomData != null && label.navigate.CustomData.compareTo("") != 0)
							controlLabel = getProperty(label.element, label.navigate.CustomData, captureUtility);
						else
							controlLabel = getProperty(label.element, "@name", captureUtility);
					}
				}
				
				if (control.ValueLogic != null)
				{
					TargetResult value = findTarget(target.element, element, target.element, control.ValueLogic, captureUtility);
					if (value.matched == true && value.navigate != null && value.element != null)
					{
						if (value.navigate.CustomData != null && value.navigate.CustomData.compareTo("") != 0)
							controlValue = getProperty(value.element, value.navigate.CustomData, captureUtility);
						else
							controlValue = getProperty(value.element, "@text", captureUtility);
					}
				}
				
				if (control.LocationLogic != null)
				{					
					Rectangle position = new Rectangle(0,0,0,0);
					
					TargetConfiguration.JavaNavigateLogicConfig locationLogic = control.LocationLogic;
					
					// A location logic with a known combine method and child logics reports
					// several elements; with EnumCombineOr their bounds are merged into one
					// rectangle, and any other combine method leaves the zero rectangle.
					if (locationLogic.CombineMethod != null && locationLogic.CombineMethod.compareTo(EnumCombineUnkown) != 0 && locationLogic.ChildLogics != null)
					{
						for (int j = 0; j < locationLogic.ChildLogics.size(); j++)
						{
							TargetConfiguration.JavaNavigateLogicConfig childLogic = locationLogic.ChildLogics.get(j);
							TargetResult location = findTarget(target.element, element, target.element, childLogic, captureUtility);						
							if (location.matched == true && location.navigate != null && location.element != null)
							{
								Rectangle pos = getPosition(location.element, captureUtility);
								
								if (locationLogic.CombineMethod.compareTo(EnumCombineOr) == 0)
								{
									// An all-zero rectangle marks that nothing has been merged
									// yet, so the first found bounds are copied in as they are.
									if (position.x == 0 && position.y == 0 && position.width == 0 && position.height == 0)
									{
										position.x = pos.x;
										position.y = pos.y;
										position.width = pos.width;
										position.height = pos.height;																	
									}
									else
									{								
										// Union of both rectangles: (10,10,50,20) merged with
										// (70,5,30,40) gives left 10, top 5, right 100, bottom 45,
										// so (10,5,90,40).
										int left = position.x > pos.x ? pos.x:position.x;
										int top = position.y > pos.y ? pos.y:position.y;
										int right = position.x+position.width > pos.x + pos.width ? position.x + position.width : pos.x + pos.width;
										int bottom = position.y + position.height >pos.y +  pos.height ? position.y + position.height :pos.y+ pos.height;
										
										position.x = left;
										position.y = top;
										position.width = right - left;
										position.height = bottom - top;
									}
								}
							}
						}
					}
					else
					{
						TargetResult location = findTarget(target.element, element, target.element, control.LocationLogic, captureUtility);						
						if (location.matched == true && location.navigate != null && location.element != null)
						{
							position = getPosition(location.element, captureUtility);
							// The marker is matched ignoring case and keeps the right edge fixed
							// while widening leftwards: bounds (200,50,100,20) become
							// (170,50,130,20).
							if (location.navigate.CustomData != null && location.navigate.CustomData.compareToIgnoreCase("@expand-left-height-10") == 0)
							{
								// widen to the left by the control height plus 10 pixels
								position.x -= position.height + 10;
								position.width += position.height + 10;
							}
						}
					}
					controlLocation = position;
				}
				
				break;
			}
		}
		
		ControlInfor controlInfor = new ControlInfor();
		
		controlInfor.ControlType = controlType;
		controlInfor.ControlValue = controlValue;
		controlInfor.ControlLabel = controlLabel;
		// ControlID is always empty in the output.
		controlInfor.ControlID = "";
		controlInfor.ControlLocation = captureUtility.rectangleToString(controlLocation);
		
		return controlInfor;
	}

	/**
	 * Tries each form rule in configuration order; the first whose RecognizeLogic returns a target
	 * element and step is used and the rest are skipped. All of its caption logics are evaluated:
	 * the first non-empty caption is kept unless a logic marked IsDefault supplies one, and the
	 * last such default wins. With no rule applying, the caption is empty and the location is the
	 * zero rectangle.
	 */
	protected FormInfor captureFormInfo(AccessibleContext element, CaptureUtility captureUtility)
	{
		int i, j;
		
		List<TargetConfiguration.JavaFormConfig> forms = JavaAgentConfig.Forms;
		List formCaptions = new ArrayList();
		Rectangle formLocation = new Rectangle(0,0,0,0);
		String formCaption = "";
		
		for (i = 0; i < forms.size(); i++)
		{
			TargetConfiguration.JavaFormConfig form = forms.get(i);
			
			TargetResult target = findTarget(element, element, element, form.RecognizeLogic, captureUtility);
			
			if (target != null && target.element != null && target.navigate != null)
			{						
				if (form.CaptionLogics != null)
				{
					// Example: caption logics giving "Main", then "Editor" from an IsDefault
					// logic, then "Other" leave the caption as "Editor".
					for (j = 0; j < form.CaptionLogics.size(); j++)
					{
						TargetConfiguration.JavaNavigateLogicConfig captionLogic = form.CaptionLogics.get(j);

						TargetResult caption = findTarget(target.element, element, target.element, captionLogic, captureUtility);
						if (caption.matched == true && caption.navigate != null && caption.element != null)
						{
							if (caption.navigate.CustomData != null && caption.navigate.CustomData.compareTo("") != 0)
							{							
								// With CustomData the caption is getProperty's result for that
								// keyword or fixed text.
								formCaptions.add(caption.navigate.CustomData);
								
								if (captionLogic.IsDefault == true || formCaption.compareTo("") == 0)
									formCaption = getProperty(caption.element, caption.navigate.CustomData, captureUtility);
							}
							else
							{
								String text = getProperty(caption.element, "@name", captureUtility);
							
								formCaptions.add(text);
								
								if (captionLogic.IsDefault == true || formCaption.compareTo("") == 0)
									formCaption = text;
							}
						}
					}
				}
				
				if (form.LocationLogic != null)
				{
					TargetResult location = findTarget(target.element, element, target.element, form.LocationLogic, captureUtility);
					if (location.matched == true && location.navigate != null && location.element != null)
					{
						formLocation = getPosition(location.element, captureUtility);
					}
				}
				
				break;
			}
		}
		
		FormInfor formInfor = new FormInfor();
		
		formInfor.FormCaption = formCaption;
		formInfor.FormID = "";
		formInfor.FormLocation = captureUtility.rectangleToString(formLocation);
		
		return formInfor;	
	}
	
	/**
	 * Form fields written into FormInformation; FormLocation holds the bounds already converted to
	 * text.
	 */
	protected class FormInfor
	{
		public String FormCaption;
		public String FormID;
		public String FormLocation;
	}

	/**
	 * Control fields written into ControlInformation; ControlLocation holds the bounds already
	 * converted to text.
	 */
	protected class ControlInfor
	{
		public String ControlType;
		public String ControlLabel;
		public String ControlValue;
		public String ControlID;
		public String ControlLocation;
	}
}
