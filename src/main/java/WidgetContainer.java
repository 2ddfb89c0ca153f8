/*
 * Hosts child widgets and routes keys and painting through them, keeping a separate ring of
 * focusable widgets and an optional active widget. Keys go first to the isOwnKey hook, then the
 * active widget, then the focused one. Presses nobody handles fall to handleKey, which moves focus
 * on UP and DOWN. paint draws the background, each visible child clipped and translated to its
 * bounds, then paintSelf, then the active widget on top. Focus and membership changes synchronize
 * on the container, while paint and onTraverse lock the children vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * The WidgetContainer class represents control which contains similar components.
 */
public class WidgetContainer extends Widget {
    //[public]
    public Vector          children;
    public Widget          focused;
    public Widget          active;
    public MenuCanvas canvas;
    //[private]
    private Vector          focusables;
    private Rect            clip;

    //-----------------------------------------------------------------------------
    public WidgetContainer(MenuCanvas pCanvas) {
        this.children   = new Vector(2, 1);
        this.focusables = new Vector(2, 1);
        this.clip       = new Rect();
        this.canvas     = pCanvas;
    }

    //-----------------------------------------------------------------------------
    public boolean isFocused(Widget pWidget) {
        if (pWidget == null) {
            return false;
        }

        if (pWidget == this.focused) {
            return true;
        }
        return false;
    }

    /**
     * Any old widget is told with code 2 that it lost focus, and the new one with code 1 that it
     * gained it, before the field changes, so each call sees the other widget. Setting the widget
     * that already has focus sends both calls to it.
     */
    public final synchronized void setFocused(Widget pWidget) {
        Widget oldFocused = this.focused;

        if (this.isFocused(oldFocused)) {
            oldFocused.onEnter(this, 2, pWidget);
        }

        if (pWidget != null) {
            pWidget.onEnter(this, 1, oldFocused);
        }

        this.focused = pWidget;
    }

    /**
     * With pFlag, the previous active widget is told it is hidden and the new one that it is
     * shown; without pFlag neither is told. The new widget reports to this container through
     * listener.
     */
    public final synchronized void setActive(Widget pWidget, boolean pFlag) {
        if (pFlag && this.active != null) {
            this.active.onTraverse(this, false);
        }

        if (pWidget != null) {
            pWidget.listener = this;
            this.active   = pWidget;
            if (pFlag) {
                this.active.onTraverse(this, true);
            }
        }
        else {
            this.active = null;
        }
    }

    //-----------------------------------------------------------------------------
    public final synchronized void addFocusable(Widget pWidget) {
        if (pWidget != null) {
            if (this.focusables.contains(pWidget) == false) {
                this.focusables.addElement(pWidget);
            }
        }
    }

    /**
     * Focus moves on before the widget leaves the focus ring, because focusNext needs its index.
     */
    public final synchronized void removeChild(Widget pWidget, boolean pFlag) {
        if (pWidget != null) {
            this.children.removeElement(pWidget);
            pWidget.listener = null;
            if (pFlag && pWidget == this.focused) {
                this.focusNext(pWidget);
                this.removeFocusable(pWidget);
            }
        }
    }

    public final synchronized void removeFocusable(Widget pWidget) {
        if (pWidget != null) {
            if (pWidget != null && pWidget == this.focused) {
                this.focusPrevious(pWidget);
            }

            this.focusables.removeElement(pWidget);
        }
    }

    /**
     * Moves forward with wrap-around, so with three focusables focus goes from index 2 to 0. An
     * empty ring clears focus, and a null or unknown widget picks the first.
     */
    private synchronized void focusNext(Widget pWidget) {
        int    size;
        int    i;

        if ((size = this.focusables.size()) <= 0) {
            this.setFocused(null);
            return;
        }

        if (pWidget == null) {
            this.setFocused((Widget)this.focusables.elementAt(0));
        }
        else {
            if ((i = this.focusables.indexOf(pWidget)) < 0) {
                this.setFocused((Widget)this.focusables.elementAt(0));
            }
            else {
                i = (i + 1) % size;
                this.setFocused((Widget)this.focusables.elementAt(i));
            }
        }
    }

    /**
     * From index 0 focus wraps to the last widget, while a widget not in the ring leaves focus as
     * it is.
     */
    private synchronized void focusPrevious(Widget pWidget) {
        int    size;
        int    i;

        if ((size = this.focusables.size()) <= 0) {
            this.setFocused(null);
            return;
        }

        if (pWidget == null) {
            this.setFocused((Widget)this.focusables.elementAt(0));
        }
        else {
            if ((i = this.focusables.indexOf(pWidget)) == 0) {
                this.setFocused((Widget)this.focusables.elementAt(size - 1));
            }
            else if ((i > 0)) {
                this.setFocused((Widget)this.focusables.elementAt(i - 1));
            }
        }
    }

    //-----------------------------------------------------------------------------
    public final synchronized   void    addChild(Widget pChild) {
        // listener is set even when the child is already present, but the child is never added
        // twice.
        if (pChild != null) {
            pChild.listener = this;
            if (this.children.contains(pChild) == false) {
                this.children.addElement(pChild);
            }
        }
    }

    public final void repaintChild(Widget pWidget) {
        Rect bounds = pWidget.bounds;
        // Child bounds are relative to this container, so its origin is added. A container at (10,
        // 20) with a child at (5, 5) sized 30 by 10 repaints (15, 25, 30, 10) on the canvas.
        this.canvas.repaint(this.bounds.x + bounds.x, this.bounds.y + bounds.y, bounds.width, bounds.height);
    }

    public final void repaintRegion(int pX, int pY, int pWidth, int pHeight) {
        this.canvas.repaint(this.bounds.x + pX, this.bounds.y + pY, pWidth, pHeight);
    }

    //-----------------------------------------------------------------------------
    public final boolean onKeyRepeated(int pKey, int pState) {
        // Unlike onKeyPressed, repeats never fall back to handleKey and the widgets' results are
        // dropped, so this returns true only when handleOwnKey does.
        boolean processed = false;
        Widget active;
        Widget focused;

        active      = this.active;
        focused     = this.focused;
        if (this.isOwnKey(pKey, pState)) {
            processed = this.handleOwnKey(pKey, pState);
        }
        else if (active != null) {
            active.onKeyRepeated(pKey, pState);
        }
        else if (focused == null) {
            processed = this.ignoreKey(pKey, pState);
        }
        else if (focused.isVisible() == false && this.isNavigationKey(pKey, pState)) {
            processed = this.ignoreKey(pKey, pState);
        }
        else {
            focused.onKeyRepeated(pKey, pState);
        }

        return processed;
    }

    public boolean onKeyPressed(int pKey, int pState) {
        boolean processed = false;
        boolean ignored   = false;
        Widget active;
        Widget focused;

        active      = this.active;
        focused     = this.focused;
        if (this.isOwnKey(pKey, pState)) {
            processed = this.handleOwnKey(pKey, pState);
        }
        else if (active != null) {
            processed = active.onKeyPressed(pKey, pState);
        }
        else if (focused == null) {
            // With nothing focused, the key goes straight to handleKey.
            ignored = true;
        }
        else if (focused.isVisible() == false && this.isNavigationKey(pKey, pState)) {
            // A hidden focused widget gets no navigation keys, and handleKey moves focus instead.
            processed = false;
        }
        else {
            processed = focused.onKeyPressed(pKey, pState);
        }

        if (processed == false || ignored) {
            processed = this.handleKey(pKey, pState);
        }

        return processed;
    }

    public boolean handleKey(int pKey, int pState) {
        boolean processed = false;

        // Digit, '#' and '*' keys never move focus.
        if (pKey >= Canvas.KEY_NUM0 && pKey <= Canvas.KEY_NUM9) {
            return false;
        }

        if (pKey == Canvas.KEY_POUND || pKey == Canvas.KEY_STAR) {
            return false;
        }

        // UP moves focus back and DOWN moves it forward. Other states are not consumed.
        if (pState == Canvas.UP) {
            this.focusPrevious(this.focused);
            processed = true;
        }
        else if (pState == Canvas.DOWN) {
            this.focusNext(this.focused);
            processed = true;
        }

        return processed;
    }

    public final boolean ignoreKey(int pKey, int pState) {
        return false;
    }

    /**
     * handleOwnKey and isOwnKey claim no keys here; both are non-final, so subclasses can override
     * them.
     */
    public boolean	handleOwnKey(int pKey, int pState) {
        return false;
    }

    public boolean isOwnKey(int pKey, int pState) {
        return false;
    }

    public final boolean isNavigationKey(int pKey, int pState) {
        // UP, DOWN, LEFT and RIGHT count as navigation, except for digit, '#' and '*' keys.
        if (pState == Canvas.UP || pState == Canvas.DOWN || pState == Canvas.LEFT || pState == Canvas.RIGHT) {
            if (pKey >= Canvas.KEY_NUM0 && pKey <= Canvas.KEY_NUM9) {
                return false;
            }

            if (pKey == Canvas.KEY_POUND || pKey == Canvas.KEY_STAR) {
                return false;
            }

            return true;
        }

        return false;
    }

    //-----------------------------------------------------------------------------
    public boolean onTraverse(WidgetContainer pContainer, boolean pVisible) {
        boolean root;
        int     count;
        int     i;

        // Every child gets the same container argument, so the root test applies only here. Only a
        // visible root asks the canvas for a full repaint, and the method always returns true.
        this.dirty = true;
        root    = (pContainer == null);
        synchronized (this.children)  {
            count = this.children.size();
            for (i = 0; i < count; ++i) {
                ((Widget)this.children.elementAt(i)).onTraverse(pContainer, pVisible);
            }
        }

        if (root && pVisible == true) {
            this.canvas.repaint();
        }

        return true;
    }

    //-----------------------------------------------------------------------------
    public void    paintBackground(Graphics pGraphics, Rect pClip) {
        // Only containers that are not touchable are filled, with the background colour.
        if (this.isTouchable() == false) {
            pGraphics.setColor(this.backColor);
            pGraphics.fillRect(pClip.x, pClip.y, pClip.width, pClip.height);
        }
    }

    public void    paintSelf(Graphics pGraphics, Rect pClip) {
    }

    public final void paint(Graphics pGraphics) {
        int count = this.children.size();
        int tx  = pGraphics.getTranslateX();
        int ty  = pGraphics.getTranslateY();

        this.clip.set(pGraphics.getClipX(), pGraphics.getClipY(), pGraphics.getClipWidth(), pGraphics.getClipHeight());
        this.paintBackground(pGraphics, this.clip);
        if (count > 0) {
            synchronized (this.children) {
                // Read again under the lock, as a child may have been removed meanwhile.
                count = this.children.size();
                for (int i = 0; i < count; ++i) {
                    Widget child = (Widget)this.children.elementAt(i);
                    Rect   bounds;

                    bounds = child.bounds;
                    // Only children that touch the clip and have stateFlags bit value 2 set are
                    // painted. Colour, stroke and clip are reset before each one, so one child's
                    // settings do not reach the next.
                    if (bounds.touches(this.clip) && (child.stateFlags & 2) != 0) {
                        pGraphics.setColor(0);
                        pGraphics.setStrokeStyle(0);
                        pGraphics.setClip(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
                        pGraphics.clipRect(this.clip.x, this.clip.y, this.bounds.width, this.bounds.height);
                        // translate is relative, so subtracting tx and ty puts the absolute origin
                        // at the container origin plus the child offset, whatever translation the
                        // caller set. The translate after painting returns exactly to tx and ty.
                        pGraphics.translate(this.bounds.x + bounds.x - tx, this.bounds.y + bounds.y - ty);
                        pGraphics.clipRect(0, 0, bounds.width, bounds.height);
                        child.paint(pGraphics);
                        pGraphics.translate(tx - pGraphics.getTranslateX(), ty - pGraphics.getTranslateY());
                    }
                }
            }
        }

        pGraphics.setClip(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
        pGraphics.clipRect(this.clip.x, this.clip.y, this.bounds.width, this.bounds.height);
        this.paintSelf(pGraphics, this.clip);

        // The active widget is painted last, over the children and paintSelf, with no stateFlags
        // check.
        Widget active = this.active;
        if (active != null) {
            Rect   bounds;

            bounds = active.bounds;
            if (bounds.touches(this.clip)) {
                pGraphics.setColor(0);
                pGraphics.setStrokeStyle(0);
                pGraphics.setClip(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
                pGraphics.clipRect(this.clip.x, this.clip.y, this.bounds.width, this.bounds.height);
                pGraphics.translate(this.bounds.x + bounds.x - tx, this.bounds.y + bounds.y - ty);
                pGraphics.clipRect(0, 0, bounds.width, bounds.height);
                active.paint(pGraphics);
                pGraphics.translate(tx - pGraphics.getTranslateX(), ty - pGraphics.getTranslateY());
            }
        }

        // Restores the caller's clip for anything painted after this container.
        pGraphics.setClip(this.clip.x, this.clip.y, this.clip.width, this.clip.height);
    }
}
