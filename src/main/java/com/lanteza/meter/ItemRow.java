/*
 * Describes one row backed by a value source: fixed name, ratio, label and visibility, plus a
 * mutable index, enabled flag and start and end offsets. The point count and last point are read
 * once in the constructor, so buildKey can cache a key that stays valid.
 */
package com.lanteza.meter;

final class ItemRow {
	private final String name;
	private final float ratio;
	private final int count;
	private final FloatVector2 lastPoint;
	private final String label;
	private final ValueSource source;
	private final boolean visible;

	private String displayName;
	private int index;
	private int startOffset;
	private boolean enabled;
	private int endOffset;

	private String cachedKey;

	ItemRow(String name, ValueSource source, int index, boolean visible,
			float ratio, String label) {
		this.name = name;
		this.source = source;
		this.index = index;
		this.visible = visible;
		this.ratio = ratio;
		this.enabled = true;
		this.label = label;
		// -1 marks both offsets as not yet set.
		this.startOffset = -1;
		this.endOffset = -1;
		this.count = source.size2();
		// lastPoint is read at count - 1; with an empty source that is index -1.
		this.lastPoint = source.pointAtIndex(this.count - 1);
	}

	int getIndex() {
		return this.index;
	}

	boolean isVisible() {
		return this.visible;
	}

	float getRatio() {
		return this.ratio;
	}

	String getName() {
		return this.name;
	}

	ValueSource getSource() {
		return this.source;
	}

	void setIndex(int index) {
		this.index = index;
	}

	void setStartOffset(int offset) {
		this.startOffset = offset;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	void setEndOffset(int offset) {
		this.endOffset = offset;
	}

	/**
	 * The key is cached on first use; it joins name, run id, point count and last x and y.
	 */
	String buildKey() {
		// Every input to the key is final, so the cached key stays valid for the row's whole life.
		if (this.cachedKey == null) {
			this.cachedKey = AppUtils.format("%s%d%d%f%f",
					AppUtils.isNotEmpty(this.name)
							? this.name
							: "",
					this.source.getRunId(), this.count, this.lastPoint.x,
					this.lastPoint.y);
		}
		return this.cachedKey;
	}

	boolean isEnabled() {
		return this.enabled;
	}

	String getLabel() {
		return this.label;
	}
}
