/*
 * Tracks the Accessible under the mouse pointer by listening to mouse events on every component
 * through AWTEventMonitor, and forwards each event to the listener taken from the inherited
 * mouseListener field. mouseEntered records the entered component's Accessible and mouseExited
 * clears it. CaptureUtility reads the recorded value to resolve menus and popups at a point.
 */
package com.evlerix.java.capture;

import com.sun.java.accessibility.util.AWTEventMonitor;
import com.sun.java.accessibility.util.SwingEventMonitor;
import com.sun.java.accessibility.util.Translator;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.accessibility.Accessible;

public final class EventHandler extends SwingEventMonitor implements MouseListener {

    // The Accessible that the mouse is hovering over
    private Accessible _mouseMovedAccessible = null;
    
    /**
     * Synchronized with the setter, so callers on other threads see the latest value written by
     * the event handlers.
     */
    public synchronized Accessible getMouseMovedAccessible() {
        return _mouseMovedAccessible;
    }

    private synchronized void setMouseMovedAccessible(Accessible accessible) {
        _mouseMovedAccessible = accessible;
    }

    private MouseListener _mouseListener = null;
    
    
    public EventHandler()
    {
    	// Keeps the inherited listener so each event can be passed on to it, and finalize can
    	// register it again.
    	_mouseListener = mouseListener;
    	// Registers this handler for mouse events on all components.
    	AWTEventMonitor.addMouseListener(this);
    }

    /**
     * Cleanup code. Executed when this handler is finalized
     */
    @Override
    protected void finalize() 
    {
        // Clean up any current listeners
        removeMouseListener(this);
        
        // Delete our listener - restore original listener
        if (_mouseListener != null)
            addMouseListener(_mouseListener);
    }


    /* ===========================================
     *   MouseListener methods for this Monitor
     * =========================================== */
    public void mouseClicked(MouseEvent e) 
    {
        if (_mouseListener != null)
            _mouseListener.mouseClicked(e);
    }

    public void mouseEntered(MouseEvent e) 
    {
        Accessible accessible = Translator.getAccessible(e.getSource());
        if (accessible != null) 
        {
            // Sources without an Accessible leave the previous value in place.
            setMouseMovedAccessible(accessible);
        }
        if (_mouseListener != null)
            _mouseListener.mouseEntered(e);
        // The event is consumed only after it has been forwarded.
        e.consume();
    }

    public void mouseExited(MouseEvent e) 
    {
        Accessible accessible = Translator.getAccessible(e.getSource());
        if (accessible != null) 
        {
            // Any exit from an accessible source clears the value, even if that source is not the
            // one recorded.
            setMouseMovedAccessible(null);
        }

        if (_mouseListener != null)
            _mouseListener.mouseExited(e);
    }

    public void mousePressed(MouseEvent e) {
        
        if (_mouseListener != null)
            _mouseListener.mousePressed(e);
        // Note we are not consuming the events for pressed and release
        // They go right through to the desired component
    }

    public void mouseReleased(MouseEvent e) {
        if (_mouseListener != null)
            _mouseListener.mouseReleased(e);
    }
}
