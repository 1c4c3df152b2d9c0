/*
 * Stand-in for ExpandableLayout (net.cachapa:expandablelayout), which no registry here serves:
 * a FrameLayout that shows its children when expanded and is gone when collapsed, without the
 * animation. Only the members this app calls.
 */
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * animate is ignored here, unlike the library, which animates the change when it is true.
     */
    public void setExpanded(boolean expand, boolean animate) {
        setVisibility(expand ? VISIBLE : GONE);
    }
}
