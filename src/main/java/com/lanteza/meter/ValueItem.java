package com.lanteza.meter;

/**
 * Base class for items with a title, its measured size, a style and an
 * enabled flag.
 */
abstract class ValueItem {
	Frame getStyle() {
		return this.style;
	}

	void setStyle(final Frame style) {
		this.style = style;
	}

	void setTitle(String title) {
		this.title = title;
		
		if (title != null) {
			this.textLayout = AppUtils.measureText(title, GraphView2.SECONDARY_FONT);
			this.textLayout.expand(GraphView2.SMALL_GAP, GraphView2.SMALL_GAP);
		}
	}

	private String title = null;

	/// @return Height of the item.
	abstract double getHeight();

	void setEnabled(final boolean enabled) { this.enabled = enabled; }

	private Frame style = Frame.empty();

	SizeF getTextLayout() { return this.textLayout; }

	private SizeF textLayout = SizeF.zero();

	String getTitle() { return this.title; }

	boolean isEnabled() { return this.enabled; }

	private boolean enabled = true;
}
