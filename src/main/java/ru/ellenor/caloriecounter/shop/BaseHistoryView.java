/*
 * Keeps a stack of child views and shows the one pushed last inside the content frame of the
 * catalog layout, which gives screens a back history. addChild pushes a view and renders it.
 * onBack, or a click on the back button, pops the top view and renders the new top. The back
 * button is looked up by id up the view tree, so it may sit in an ancestor layout. It is made
 * visible only when the stack holds more than one view.
 */
package ru.ellenor.caloriecounter.shop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.LinkedList;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.utils.Utils;

public class BaseHistoryView extends LinearLayout implements View.OnClickListener {

    private FrameLayout contentFrame;
    private LinkedList<View> childViews;

    public BaseHistoryView(Context context) {
        super(context);
        init();
    }

    public BaseHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.catalog_view, this);

        childViews = new LinkedList<View>();
        contentFrame = (FrameLayout) findViewById(R.id.contentFrame);
    }

    @Override
    public void onClick(View v) {
        // Pops the current screen. onBack only gets here when at least two views remain, so the
        // root view is kept.
        childViews.removeLast();
        renderLastView();
    }

    public void addChild(View view) {
        childViews.add(view);
        renderLastView();
    }

    public boolean onBack() {
        // With a single view left this returns false, so the caller can handle back itself.
        if (childViews.size() > 1) {
            onClick(null);
            return true;
        }

        return false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Each time this view becomes visible it rebinds itself as the back button's listener, so
        // the button acts on this stack's history.
        if (getVisibility() == View.VISIBLE) {
            getBackButton().setOnClickListener(this);
            updateBackVisibility();
        }
    }

    private void renderLastView() {
        Utils.setChild(contentFrame, childViews.getLast());

        // The walk up the tree can find no back button, so this check avoids calling methods on
        // null.
        if (getBackButton() != null) {
            updateBackVisibility();
        }
    }

    private void updateBackVisibility() {
        getBackButton().setVisibility(childViews.size() > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    // Walks up the view hierarchy until a back button is found
    private View getBackButton() {
        View view = null;
        ViewGroup current = this;
        // findViewById on each ancestor searches that ancestor's whole subtree, so the nearest
        // ancestor that contains a backButton wins. The loop ends with null once it has passed the
        // root.
        while (view == null && current != null) {
            view = current.findViewById(R.id.backButton);
            current = (ViewGroup) current.getParent();
        }
        return view;
    }
}
