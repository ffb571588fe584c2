/*
 * Makes an AbsListView's selection visible only while the list has focus, by swapping a
 * transparent selector for an outlined one drawn on top.
 */
package zenretec.net;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.AbsListView;

final class ListRemoteFocus {
    static void bind(AbsListView view){
        // The focused outline is 3 dp wide but at least 1 px, with corners twice that width.
        view.setChoiceMode(AbsListView.CHOICE_MODE_NONE);view.setDrawSelectorOnTop(true);
        view.setSelector(new ColorDrawable(0));
        // Show an outlined selector only while the list has focus.
        view.setOnFocusChangeListener((target,focused)->{if(focused){int width=Math.max(1,Math.round(view.getResources().getDisplayMetrics().density*3));GradientDrawable selector=new GradientDrawable();selector.setColor(0x18527aff);selector.setCornerRadius(width*2);selector.setStroke(width,0xff8ce9ff);view.setSelector(selector);}else view.setSelector(new ColorDrawable(0));view.invalidate();});
    }
}
