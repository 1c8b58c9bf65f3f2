/*
 * TabHost that turns its visible children, such as those declared in XML, into tabs. init loads
 * simple_tab_host into this view, tints the back button white, reads optional attributes, calls
 * setup() and then clears the initialization flag. After that, addView moves each visible child
 * into the tab content frame and adds a tab for it. The tab's label and button come from the
 * child's SimpleTabLayout.LayoutParams, which generateLayoutParams provides.
 */
package ru.ellenor.caloriecounter.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.TintedDrawable;

public class SimpleTabLayout extends TabHost
{
	/**
	 * A null namespace means the custom attributes are matched as unprefixed names in the layout
	 * XML.
	 */
	private static final String NAMESPACE = null;
	private static final String DEFAULT_TAB_NAME_MASK = "Tab %d";
	private static final String ATTRIBUTE_SEPARATOR_VISIBILITY = "separator_visibility";
	private static final String ATTRIBUTE_OPENED_TAB_ID = "opened_tab_id";
	private static final String ATTRIBUTE_CONTAINER_BACKGROUND = "header_background";

	private FrameLayout tabContent;
	private View tabsContainer;
	/**
	 * Counts the children turned into tabs; it gives default labels, generated ids and the new
	 * tab's index, childNumber - 1.
	 */
	private int childNumber;
	/**
	 * Stays true until init ends, so the views added while the host layout is built are not turned
	 * into tabs.
	 */
	private boolean initialization = true;

	/**
	 * Per-child params from XML: layout_label is a string resource for the tab title, and
	 * button_layout is a layout resource for the tab button. A value of 0 means the attribute is
	 * absent.
	 */
	public static class LayoutParams extends FrameLayout.LayoutParams
	{
		private static final String ATTRIBUTE_LAYOUT_LABEL = "layout_label";
		private static final String ATTRIBUTE_BUTTON_LAYOUT = "button_layout";

		private String stringLabel;
		private int buttonLayout;

		public LayoutParams(Context context, AttributeSet attributeSet)
		{
			super(context, attributeSet);

			int stringLabelId = attributeSet.getAttributeResourceValue(NAMESPACE, ATTRIBUTE_LAYOUT_LABEL, 0);
			stringLabel = (stringLabelId == 0) ? null : context.getText(stringLabelId).toString();

			buttonLayout = attributeSet.getAttributeResourceValue(NAMESPACE, ATTRIBUTE_BUTTON_LAYOUT, 0);
		}

		public LayoutParams(int width, int height, int gravity)
		{
			super(width, height, gravity);
		}

		public LayoutParams(int width, int height)
		{
			super(width, height);
		}

		public LayoutParams(LayoutParams layoutParams)
		{
			super(layoutParams);
		}

		public LayoutParams(android.view.ViewGroup.MarginLayoutParams marginLayoutParams)
		{
			super(marginLayoutParams);
		}
	}

	/**
	 * Resource value of opened_tab_id, or 0 when absent; the child whose id matches it is selected
	 * when it is added.
	 */
	private int currentTabId;

	public SimpleTabLayout(Context context)
	{
		super(context);
		init(null);
	}

	public SimpleTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs)
	{
		{
			LayoutInflater.from(getContext()).inflate(R.layout.simple_tab_host, this);

			tabsContainer = findViewById(R.id.tabsContainer);
			tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);

			// white arrow
			ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
			Drawable drawable = backButton.getDrawable();
			drawable = TintedDrawable.getTintedDrawable(drawable, Color.WHITE);
			backButton.setImageDrawable(drawable);
		}

		if(attrs != null)
		{
			attrs.getAttributeBooleanValue(NAMESPACE, ATTRIBUTE_SEPARATOR_VISIBILITY, true);
		}

		currentTabId = (attrs == null) ? 0 : attrs.getAttributeResourceValue(NAMESPACE, ATTRIBUTE_OPENED_TAB_ID, 0);

		int backgroundId = (attrs == null) ? 0 : attrs.getAttributeResourceValue(NAMESPACE, ATTRIBUTE_CONTAINER_BACKGROUND, 0);
		if(backgroundId != 0)
		{
			changeTabHeaderBackground(backgroundId);
		}

		setup();
		initialization = false;
	}

	/**
	 * Children added during init, and those that are not visible, go to TabHost unchanged.
	 * Example: the third visible child with no id and no label gets id 3, the title "Tab 3" and
	 * tab index 2, and it becomes current if currentTabId is 3.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		if(initialization || child.getVisibility() != View.VISIBLE)
		{
			super.addView(child, index, params);
		}
		else
		{
			tabContent.addView(child);
			childNumber++;

			String stringLable = null;
			int buttonLayout = 0;

			if(params instanceof SimpleTabLayout.LayoutParams)
			{
				SimpleTabLayout.LayoutParams ourLayoutParams = (SimpleTabLayout.LayoutParams) params;
				stringLable = ourLayoutParams.stringLabel;
				buttonLayout = ourLayoutParams.buttonLayout;
			}

			if(child.getId() == View.NO_ID)
			{
				child.setId(childNumber);
			}

			addTab((stringLable == null) ? String.format(DEFAULT_TAB_NAME_MASK, childNumber) : stringLable, buttonLayout, child.getId());

			if(child.getId() == currentTabId)
			{
				setCurrentTab(childNumber - 1);
			}
		}
	}

	public void setTabEnabled(int index, boolean enabled)
	{
		getTabWidget().getChildTabViewAt(index).setEnabled(enabled);
	}

	public void setTabInvisible(int index, boolean invisible)
	{
		getTabWidget().getChildTabViewAt(index).setVisibility(invisible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Does nothing when the tab's indicator has no view with the id image.
	 */
	public void setTabDrawable(int index, Drawable drawable)
	{
		View tab = getTabWidget().getChildTabViewAt(index);
		ImageView image = (ImageView) tab.findViewById(R.id.image);

		if(image != null)
		{
			image.setImageDrawable(drawable);
		}
	}

	public View getTab(int index)
	{
		return getTabWidget().getChildTabViewAt(index);
	}

	/**
	 * The indicator must be a Button; an inflated button_layout with another root type causes a
	 * ClassCastException.
	 */
	public void setTabDisplayName(int index, String name)
	{
		Button button = (Button) getTabWidget().getChildTabViewAt(index);
		button.setText(name);
	}

	public void changeTabHeaderBackground(int resourceId)
	{
		tabsContainer.setBackgroundResource(resourceId);
	}

	/**
	 * Without button_layout, a plain Button is created, and any indicator that is a TextView gets
	 * the title. The title is also the tab tag, and contentId names the child already placed in
	 * the content frame.
	 */
	private void addTab(String tabTitle, int buttonLayout, int contentId)
	{
		View indicator;
		if(buttonLayout == 0)
		{
			indicator = new Button(getContext());
		}
		else
		{
			indicator = LayoutInflater.from(getContext()).inflate(buttonLayout, null);
		}

		if(indicator instanceof TextView)
		{
			((TextView) indicator).setText(tabTitle);
		}

		addTab(newTabSpec(tabTitle).setIndicator(indicator).setContent(contentId));
	}

	@Override
	public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new SimpleTabLayout.LayoutParams(getContext(), attrs);
	}
}
