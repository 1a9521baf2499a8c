/*
 * Maps native window handles, screen points and keyboard focus to Java Accessibility contexts.
 * initHWNDcalls must run first: it chooses between a JAWT lookup through the static _javaCapture
 * and a reflective Toolkit method, and getComponentFromWindow follows that choice.
 * getAccessibleContextAt walks the accessible tree down from a parent context. When that walk only
 * reaches a container, it falls back to the Accessible under the mouse, recorded by the static
 * _eventHandler, or to a search in relative coordinates. Table cell renderers and text children
 * get their parent and screen bounds recorded in _parents and _locations, which serve as fallbacks
 * when the context reports no parent or no screen location.
 */
package com.evlerix.java.capture;

import com.sun.java.accessibility.util.AWTEventMonitor;
import com.sun.java.accessibility.util.EventQueueMonitor;
import com.sun.java.accessibility.util.Translator;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CaptureUtility {
    /**
     * Keys are Integer window handles; getAccessibleContextFromWindow consults it before any
     * lookup and uses a value only if it is an AccessibleContext.
     */
    private static Hashtable windowAccessibleMap = new Hashtable();
    /**
     * Set by initHWNDcalls and read by getComponentFromWindow and getAccessibleContextAt to choose
     * a lookup route; false until initHWNDcalls has run.
     */
    private static boolean useJAWT_DLL = false; // if java version >= 1.4.1 use JAWT_DLL
    /**
     * Stays null unless initHWNDcalls found the Toolkit method on the non-JAWT route, in which
     * case getComponentFromWindow returns null.
     */
    private static Method javaGetComponentFromNativeWindowHandleMethod = null; //for java version < 1.4.1
    private static Toolkit toolkit;
    /**
     * Must be assigned before getComponentFromWindow is used on the JAWT route, since it is
     * dereferenced without a check.
     */
    public static JavaCapture _javaCapture;
    /**
     * Must be assigned before getAccessibleContextAt reaches its container fallback on the JAWT
     * route.
     */
    public static EventHandler _eventHandler;
    
    // Caches for tables
    public Hashtable<AccessibleContext, AccessibleContext> _parents = new Hashtable<AccessibleContext, AccessibleContext> ();
    /**
     * Screen rectangles of focused table cell renderer contexts, filled by
     * getAccessibleContextWithFocus and read by getAccessibleBoundsOnScreenFromContext when a
     * context gives no screen location.
     */
    public Hashtable<AccessibleContext, Rectangle> _locations = new Hashtable<AccessibleContext, Rectangle> ();

    /**
     * Prepares the lookup of components by native window handle
     */
    public static boolean initHWNDcalls() {
        // Determine if we can use the JAWT_DLL
        String version = System.getProperty("java.version");
        // The comparison is lexicographic on strings: "1.8.0_292" and "1.4.1" differ first at '8'
        // versus '4', so it is positive and JAWT is used, while "1.4.0" compares negative.
        useJAWT_DLL = (version.compareTo("1.4.1") >= 0);

        Class[] integerParameter = new Class[1];
        Class[] componentParameter = new Class[1];

        // The reflective lookup is done by signature, taking a single primitive int handle.
        integerParameter[0] = Integer.TYPE;
        try {
            componentParameter[0] = Class.forName("java.awt.Component");
        } catch (Exception e) {
        }

        // Kept in a static field so getComponentFromWindow can invoke the reflective method on the
        // same toolkit instance.
        toolkit = Toolkit.getDefaultToolkit();

        if (useJAWT_DLL) {
            // The JAWT route needs no setup here; the lookup itself happens in _javaCapture.
            return true;
        } else {
            try {
                // get access to the JVM API
                javaGetComponentFromNativeWindowHandleMethod = toolkit.getClass().getMethod("getComponentFromNativeWindowHandle", integerParameter);
                // getMethod throws NoSuchMethodException instead of returning null, so a missing
                // method ends up in the outer catch and returns false.
                if (javaGetComponentFromNativeWindowHandleMethod == null) {
                    return false;
                } else {
                    try {
                        Object[] args = new Object[1];
                        // A trial call with handle 1 makes a failing method show up here as false
                        // rather than on the first real lookup.
                        args[0] = new Integer(1);
                        // to trigger the first NoClassDefFoundError if it
                        // doesn't exist.
                        javaGetComponentFromNativeWindowHandleMethod.invoke(toolkit, args);
                        return true;
                    } catch (Exception e) {
                        // Any exception from the trial call, including one wrapped in
                        // InvocationTargetException, marks the route unusable.
                        return false;
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Gets the component for a native window handle.
     */
    public static Component getComponentFromWindow(int nativeHandle) {

        // Follows the route chosen by initHWNDcalls; if that never ran, the flag is false and the
        // method null, so the result is null.
        if (useJAWT_DLL) {
            return _javaCapture.jawtGetComponentFromNativeWindowHandle(nativeHandle);
        } else {
            Object[] args = new Object[1];
            if (javaGetComponentFromNativeWindowHandleMethod != null) {
                try {
                    // The handle is boxed for invoke, and reflection unboxes it to the int
                    // parameter.
                    args[0] = new Integer(nativeHandle);
                    return (Component) javaGetComponentFromNativeWindowHandleMethod.invoke(toolkit, args);
                } catch (Exception ex) {
                    // Any reflection failure is reported as no component.
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Gets an Accessible object counterpart by window handle
     */
    public Accessible getAccessibleFromWindow(int nativeHandle) {
        Component component = getComponentFromWindow(nativeHandle);
        // instanceof is false for null, so a handle with no component also yields null.
        if (component instanceof Accessible) {
            return (Accessible) component;
        }
        return null;
    }
    
    /**
     * Gets an AccessibleContext object counterpart by window handle.
     * The cache is looked at first.
     */
    public AccessibleContext getAccessibleContextFromWindow(int hWnd) 
    {
        // The handle is boxed to match the cache keys. A hit is returned as is; a miss is looked
        // up but the result is not stored back.
        Object obj = windowAccessibleMap.get(new Integer(hWnd));
        if (obj instanceof AccessibleContext) {
            return (AccessibleContext) obj;
        }
        Accessible accessible = getAccessibleFromWindow(hWnd);
        if (accessible != null) {
            return (accessible.getAccessibleContext());
        }
        return null;
    }
    
    /**
     * Gets an AccessibleContext for Java object at specified location on screen.
     */
    public AccessibleContext getAccessibleContextAt(int x, int y, AccessibleContext parent) 
    {
        // With no parent to search from, no lookup is attempted, even on the EventQueueMonitor
        // route.
        if (parent == null)
            return null;
        
        if (useJAWT_DLL) 
        {
            AccessibleContext accessibleContext = getAccessibleContextAtScreenBounds(new Point(x, y), parent);
            // FRAME is the default, so a null search result takes the same fallback path as
            // hitting only a container.
            AccessibleRole role = AccessibleRole.FRAME;
            if (accessibleContext != null)
                role = accessibleContext.getAccessibleRole();
            
            // These roles mean the descent stopped at a top-level container rather than a control.
            if (role == AccessibleRole.LAYERED_PANE || 
                role == AccessibleRole.ROOT_PANE ||
                role == AccessibleRole.INTERNAL_FRAME || 
                role == AccessibleRole.FRAME) 
            {
                // Only a container was found: try the accessible under the mouse (menus, popup menus, etc.)
                Accessible accessible = _eventHandler.getMouseMovedAccessible();
                // The hovered Accessible is accepted only if its current screen bounds contain the
                // point; otherwise the relative search decides.
                if (accessible != null) 
                {
                    AccessibleContext ac = accessible.getAccessibleContext();
                    Rectangle rect = getAccessibleBoundsOnScreenFromContext(ac);
                    if (rect != null && rect.contains(new Point(x, y))) {
                        return ac;
                    }
                }
                // Last resort: a search in coordinates relative to each container, starting from
                // the same parent.
                return getAccessibleContextAtRelative(x, y, parent);
            }
            return accessibleContext;
        }
        // Before 1.4.1, the point is resolved by EventQueueMonitor, and the parent only had to be
        // non-null.
        return getAccessibleContextAtEventQueue(x, y, parent);
    }
    
    /**
     * Depth-first search for the deepest visible control whose screen rectangle contains pt.
     * Children are tried in index order and the first hit decides. Roles in the long exclusion
     * list are treated as containers and descended into; any other role is returned as the result.
     * If no child contains the point, the parent itself comes back, so callers get a non-null
     * result for any non-null parent.
     */
    protected AccessibleContext getAccessibleContextAtScreenBounds(Point pt, AccessibleContext parent) 
    {
        if (parent == null)
            return null;

        int childCount = parent.getAccessibleChildrenCount();
        for (int iChild = 0; iChild < childCount; iChild++) 
        {
            Accessible accessible = parent.getAccessibleChild(iChild);
            if (accessible != null) 
            {
                AccessibleContext accessibleContext = accessible.getAccessibleContext();
                if (accessibleContext != null) 
                {
                    AccessibleStateSet states = accessibleContext.getAccessibleStateSet();
                    // Invisible children are skipped together with their whole subtree.
                    if (states.contains(AccessibleState.VISIBLE)) 
                    {
                        AccessibleComponent acmp = accessibleContext.getAccessibleComponent();
                        // getBounds gives a position relative to the container; it is replaced by
                        // the screen location before testing the point, which is in screen
                        // coordinates.
                        Rectangle rect = acmp != null ? acmp.getBounds() : null;
                        if (rect != null) 
                        {
                            Point loc = acmp.getLocationOnScreen();
                            if (loc != null) 
                            {
                                rect.setLocation(loc);
                                if (acmp != null && rect != null && rect.contains(pt)) 
                                {
                                    AccessibleRole role = accessibleContext.getAccessibleRole();
                                    if (role != AccessibleRole.PANEL 
                                        && role != AccessibleRole.PAGE_TAB_LIST
                                        && role != AccessibleRole.ROOT_PANE 
                                        && role != AccessibleRole.CANVAS
                                        && role != AccessibleRole.COLUMN_HEADER 
                                        && role != AccessibleRole.GROUP_BOX
                                        && role != AccessibleRole.DESKTOP_PANE 
                                        && role != AccessibleRole.DIALOG
                                        && role != AccessibleRole.EDITBAR 
                                        && role != AccessibleRole.FOOTER
                                        && role != AccessibleRole.FRAME 
                                        && role != AccessibleRole.GLASS_PANE
                                        && role != AccessibleRole.HEADER 
                                        && role != AccessibleRole.INTERNAL_FRAME
                                        && role != AccessibleRole.LAYERED_PANE 
                                        && role != AccessibleRole.LIST
                                        && role != AccessibleRole.FILE_CHOOSER 
                                        && role != AccessibleRole.FONT_CHOOSER
                                        && role != AccessibleRole.COLOR_CHOOSER 
                                        && role != AccessibleRole.DIRECTORY_PANE
                                        && role != AccessibleRole.SWING_COMPONENT 
                                        && role != AccessibleRole.AWT_COMPONENT
                                        && role != AccessibleRole.MENU 
                                        && role != AccessibleRole.MENU_BAR
                                        && role != AccessibleRole.OPTION_PANE 
                                        && role != AccessibleRole.POPUP_MENU
                                        && role != AccessibleRole.SCROLL_PANE 
                                        && role != AccessibleRole.SPLIT_PANE
                                        && role != AccessibleRole.WINDOW 
                                        && role != AccessibleRole.VIEWPORT
                                        && role != AccessibleRole.TOOL_BAR 
                                        && role != AccessibleRole.ALERT 
                                        && role != AccessibleRole.FILLER
                                        && role != AccessibleRole.TEXT 
                                        && role != AccessibleRole.LABEL
                                        && role != AccessibleRole.SPIN_BOX 
                                        && role != AccessibleRole.PARAGRAPH 
                                        && role != AccessibleRole.TABLE) 
                                    {
                                        // For a tree, the item under the point is preferred to the
                                        // tree itself.
                                        if (role == AccessibleRole.TREE) 
                                        {
                                            // look for the tree item at the point
                                            int count = accessibleContext.getAccessibleChildrenCount();
                                            // Items are scanned from last to first, so the lowest
                                            // item whose top edge lies above the point is tried
                                            // first.
                                            for (int iItem = count - 1; iItem >= 0; iItem--) 
                                            {
                                                Accessible itemAccessible = accessibleContext.getAccessibleChild(iItem);
                                                if (itemAccessible != null) 
                                                {
                                                    AccessibleContext itemContext = itemAccessible.getAccessibleContext();
                                                    if (itemContext != null) 
                                                    {
                                                        AccessibleComponent itemComponent = itemContext.getAccessibleComponent();
                                                        if (itemComponent != null) 
                                                        {
                                                            AccessibleContext resultContext = getTreeItemAccessibleContextAt(pt, itemContext, itemComponent);
                                                            if (resultContext != null) 
                                                            {
                                                                return resultContext;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // A non-container control, or a tree with no item at the
                                        // point, is the answer.
                                        return accessibleContext;
                                    }
                                    
                                    // Recursing into a container returns the container itself when
                                    // none of its children contains the point.
                                    AccessibleContext acChild = getAccessibleContextAtScreenBounds(pt, accessibleContext);
                                    // Text children are recorded so getAccessibleParentFromContext
                                    // can walk back to the text context.
                                    if (role == AccessibleRole.TEXT && acChild != null) 
                                    {
                                        _parents.put(acChild, accessibleContext);
                                    }
                                    // The search stops at the first containing child, even if
                                    // deeper search found nothing more specific; later siblings
                                    // are not tried.
                                    return acChild;
                                } 
                                else
                                {
                                    AccessibleRole role = accessibleContext.getAccessibleRole();
                                    // A selected PAGE_TAB whose own bounds miss the point is still
                                    // searched. Only a deeper match is taken, since getting the
                                    // tab itself back means nothing was found.
                                    if (role == AccessibleRole.PAGE_TAB) 
                                    {
                                        if (states.contains(AccessibleState.SELECTED)) 
                                        {
                                            AccessibleContext result = getAccessibleContextAtScreenBounds(pt, accessibleContext);
                                            if (result != null && result != accessibleContext) 
                                            {
                                                return result;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // No visible child contained the point.
        return parent;
    }

    protected AccessibleContext getAccessibleContextAtEventQueue(int x, int y, AccessibleContext parent) {
        // EventQueueMonitor resolves the screen point directly, so the parent argument plays no
        // part here.
        Accessible accessible = EventQueueMonitor.getAccessibleAt(new Point(x, y));
        if (accessible != null)
            return accessible.getAccessibleContext();
        
        return null;
    }

    /**
     * At each level the point is shifted by the container's location and handed to
     * getAccessibleAt. For example, point (300, 200) with a parent at (50, 40) asks for (250,
     * 160). Recursion stops when the hit is the container itself. If nothing is hit, the current
     * parent is returned.
     */
    protected AccessibleContext getAccessibleContextAtRelative(int x, int y, AccessibleContext parent) {
        if (parent != null) 
        {
            AccessibleComponent acmp = parent.getAccessibleComponent();
            if (acmp != null) 
            {
                Point loc = acmp.getLocation();
                Accessible accessible = acmp.getAccessibleAt(new Point(x - loc.x, y - loc.y));
                if (accessible != null) 
                {
                    AccessibleContext ac = accessible.getAccessibleContext();
                    if (ac != null) 
                    {
                        if (ac != parent)
                            return getAccessibleContextAtRelative(x - loc.x, y - loc.y, ac);
                        else
                            return ac;
                    }
                }
            }
        }
        return parent;
    }

    /**
     * Returns the context of the tree item, or of one of its descendants, whose row holds pt, or
     * null.
     */
    protected AccessibleContext getTreeItemAccessibleContextAt(Point pt, AccessibleContext context, AccessibleComponent item) 
    {
        Point loc = item.getLocationOnScreen();
        if (loc == null)
            return null;
        
        // An item whose top edge lies below the point is rejected at once, together with its
        // descendants.
        if (loc.y > pt.y)
            return null;
        
        Rectangle rect = item.getBounds();
        if (rect == null)
            return null;
        
        rect.setLocation(loc);
        
        // The point is within this item's vertical extent, bottom edge included.
        if (pt.y <= rect.y + rect.height) 
        {
            if (rect.contains(pt)) 
            {
                return context;
            }
            else 
            {
                // the point may lie on the area just left of the item
                if (rect.x < pt.x || rect.x - rect.height - 10 >= pt.x) {
                    // Past the right edge, or too far left of the item: no match in this row.
                    return null;
                }
            }
            // Also reached for points just left of the item, where rect.x - rect.height - 10 <
            // pt.x <= rect.x. With x 100 and height 16 this accepts pt.x from 75 to 100.
            return context;
        }
        // The point lies below this item, so its children are searched from last to first, as in
        // the tree loop above.
        int count = context.getAccessibleChildrenCount();
        for (int iChild = count - 1; iChild >= 0; iChild--) 
        {
            Accessible child = context.getAccessibleChild(iChild);
            AccessibleContext childContext = child.getAccessibleContext();
            AccessibleComponent childComponent = childContext.getAccessibleComponent();
        
            AccessibleContext treeItem = getTreeItemAccessibleContextAt(pt, childContext, childComponent);
            if (treeItem != null)
               return treeItem;
        }
        return null;
    }

    /**
     * The real accessible parent always wins; the _parents entry is used only when the context
     * reports none.
     */
    public AccessibleContext getAccessibleParentFromContext(AccessibleContext accessible) {
        Accessible acc = accessible.getAccessibleParent();
        if (acc != null) {
            return acc.getAccessibleContext();
        }
        else if (_parents.containsKey(accessible)) {
            return _parents.get(accessible);
        }
        return null;
    }

    public AccessibleContext getAccessibleChildFromContext(AccessibleContext ac, int index) {
        // Null when the index has no child.
        Accessible a = ac.getAccessibleChild(index);
        if (a != null) {
            return a.getAccessibleContext();
        }
        return null;
    }

    /**
     * Returns the context of the focus owner. For a JTable with a valid selected cell, it returns
     * the accessible context of that cell's renderer component instead, and records the table as
     * its parent and the cell's screen rectangle for later queries.
     */
    public AccessibleContext getAccessibleContextWithFocus() 
    {
        Component comp = AWTEventMonitor.getComponentWithFocus();
        if (comp != null) 
        {
            Accessible accessible = Translator.getAccessible(comp);
            if (accessible != null) 
            {
                if (accessible instanceof JTable) 
                {
                    JTable table = (JTable) accessible;
                    table.getAccessibleContext().getAccessibleTable();
                    int iCol = table.getSelectedColumn();
                    int iRow = table.getSelectedRow();
                    
                    // getSelectedRow and getSelectedColumn return -1 with no selection; this check
                    // then falls through to the table's own context.
                    if (iCol >=0 && iRow >= 0
                        && iCol < table.getColumnCount()
                        && iRow < table.getRowCount()) 
                    {
                        TableCellRenderer renderer = table.getCellRenderer(iRow, iCol);
                        // If the table supplies no cell renderer, the default renderer for the
                        // column's class is used.
                        if (renderer == null) 
                        {
                            Class columnClass = table.getColumnClass(iCol);
                            renderer = table.getDefaultRenderer(columnClass);
                        }
                        // The renderer is configured with the cell value and with isSelected and
                        // hasFocus both false.
                        Component component = renderer.getTableCellRendererComponent(table, table.getValueAt(iRow, iCol), false, false, iRow, iCol);
                        if (component instanceof Accessible) 
                        {
                            AccessibleContext acChild = ((Accessible) component).getAccessibleContext();
                            if (acChild != null) 
                            {
                                // The renderer is not a child in the accessible tree, so its
                                // parent link is recorded here.
                                _parents.put(acChild, accessible.getAccessibleContext());
                                
                                // getCellRect is relative to the table, spacing included. It is
                                // shifted by the table's screen origin: a cell at (0, 32, 80, 16)
                                // in a table at (200, 150) becomes (200, 182, 80, 16).
                                Rectangle rc = table.getCellRect(iRow, iCol, true);
                                if (rc != null) 
                                {
                                    Point pt = table.getLocationOnScreen();
                                    rc.x += pt.x;
                                    rc.y += pt.y;
                                    
                                    _locations.put(acChild, rc);
                                }
                                // Returned even when no rectangle could be recorded.
                                return acChild;
                            }
                        }
                    }
                }
                
                // This covers components that are not tables, tables with no valid selected cell,
                // and renderers without an accessible context.
                AccessibleContext ac = accessible.getAccessibleContext();
                if (ac != null) {
                    return ac;
                }
            }
        }
        return null;
    }

    /**
     * Takes the size from getBounds and the position from getLocationOnScreen. When no screen
     * location is available, it falls back to the rectangle cached in _locations.
     */
    public Rectangle getAccessibleBoundsOnScreenFromContext(AccessibleContext ac) 
    {
        AccessibleComponent acp = ac.getAccessibleComponent();
        if (acp != null) 
        {
            Rectangle r = acp.getBounds();
            if (r != null) 
            {
                try 
                {
                    Point p = acp.getLocationOnScreen();
                    if (p != null) 
                    {
                        // Only the origin is replaced; width and height stay those from getBounds.
                        r.x = p.x;
                        r.y = p.y;

                        return r;
                    }
                    
                    // For items in cache we already know location on screen
                    if (!_locations.containsKey(ac))
                        return null;
                    // The cached rectangle is returned whole, including its own size.
                    return _locations.get(ac);
                } 
                catch (java.lang.Exception exception) 
                {
                }
            }
        }
        // Reached when there is no accessible component or bounds, or when any exception was
        // thrown above.
        return null;
    }
    
    //Support method
    public String rectangleToString(Rectangle rect)
    {
        // Right and bottom are x + width and y + height: (10, 20, 30, 40) gives
        // "l:10;t:20;r:40;b:60;".
        return "l:" + rect.x + ";t:" + rect.y + ";r:" + (rect.x + rect.width) + ";b:" + (rect.y + rect.height) + ";";
    }
    
    /**
     * Removes "<br>" tags, prepends an XML declaration, and parses the result as XML; the return
     * value is the text of the parsed document.
     */
    public String cleanHtml(String text)
    {
    	text = text.replaceAll("<br>", "");
    	text = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + text;
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // no external entities or DTDs
        try {
            // A factory that rejects a feature throws ParserConfigurationException; the trace is
            // printed and building the parser goes on.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        }
        DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {	
			e1.printStackTrace();
		}

		Document doc = null;
		try {
			// The string is parsed from memory through a StringReader.
			doc = documentBuilder.parse(new InputSource(new StringReader(text)));
		} 
		catch (SAXException e) {
			// The returned text already has the "<br>" tags removed and the XML declaration
			// prepended.
			return text;
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
        
        return doc.getDocumentElement().getTextContent();
    }
}// end of class
