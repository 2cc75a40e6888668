/*
 * Vertical month calendar made of a header row (previous arrow, month title, next arrow), a row of
 * seven weekday labels, then one row of seven day tiles per week, separated by thin divider views.
 * init builds the header and weekday rows once. Each bindMonth call removes all children and
 * re-adds those rows with freshly built week rows and tiles, so bindMonth must run before
 * containsDay, getDayViews or highlightDay read dayViews. Taps go to the MonthListener, and
 * onLayout fits the title and weekday fonts to the row heights.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

final class MonthCalendarView extends LinearLayout {

	MonthCalendarView(Context context) {
		super(context);
		init(context);
	}

	// Methods ////////////////////////////////////////////////////////////////

	private void init(Context context) {
		// The context is held weakly, and each builder that needs it returns null or skips its
		// work once the context is gone.
		contextRef = new WeakReference<>(context);

		setOrientation(LinearLayout.VERTICAL);

		// createHeaderRow also assigns titleView, which bindMonth and onLayout use, so it must run
		// first.
		headerView = createHeaderRow();
		monthFormat = new SimpleDateFormat("MMMM yyyy", LocaleHelper.getLocale());

		weekdayRow = createWeekdayRow();
		weekdayFormat = new SimpleDateFormat("EEE", LocaleHelper.getLocale());
	}

	private Context getHostContext() {
		return (contextRef != null) ? contextRef.get() : null;
	}

	private View createHeaderRow() {
		Context context = getHostContext();
		if (context == null)
			return null;

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);

		ImageView prevView = new ImageView(context);
		Drawable prevImg = AppUtils.loadIcon("run_prev.png");
		prevView.setImageDrawable(prevImg);
		prevView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onPrevClick(MonthCalendarView.this);
			}
		});
		int sidePadding = AppUtils.dpToPx(15f);
		prevView.setPadding(sidePadding, 0, sidePadding, 0);
		row.addView(prevView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		titleView = new StyledTextView2(context);
		titleView.setGravity(Gravity.CENTER);
		// With zero width and weight 1, the title takes all the width left after the two arrows'
		// wrap-content widths.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		row.addView(titleView, params);

		ImageView nextView = new ImageView(context);
		Drawable nextImg = AppUtils.loadIcon("run_next.png");
		nextView.setImageDrawable(nextImg);
		nextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onNextClick(MonthCalendarView.this);
			}
		});
		nextView.setPadding(sidePadding, 0, sidePadding, 0);
		row.addView(nextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		return row;
	}

	private View createWeekdayRow() {
		Context context = getHostContext();
		if (context == null)
			return null;

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1);

		dayLabels = new StyledTextView2[7];
		for (int col = 0; col < 7; col++) {
			StyledTextView2 day = new StyledTextView2(context);
			day.setGravity(Gravity.CENTER);
			dayLabels[col] = day;
			row.addView(day, dayParams);
		}

		return row;
	}

	boolean containsDay(CalendarDate query) {
		boolean result = false;

		// Linear scan over the tiles from the last bindMonth, stopping at the first tile on the
		// same day.
		for (ValueTileView view : dayViews) {
			if (view.getItem().isSameDay(query)) {
				result = true;
				break;
			}
		}

		return result;
	}

	void setListener(MonthListener listener) {
		this.listener = listener;
	}

	void bindMonth(CalendarDate date, boolean useHeartRate) {
		// A View that already has a parent cannot be added again, so clearing first lets
		// headerView and weekdayRow, built once in init, be re-added.
		removeAllViews();

		// Heights are shared by weight: header 0.75, weekday row 0.5, each week row 1 and each
		// divider 0.01. With 5 weeks and 6 dividers the total is 6.31, so a week row gets about
		// 16% of the height.
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0,
				0.75f);
		addView(headerView, headerParams);

		String title = monthFormat.format(date.toDate());
		titleView.setText(title);

		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0,
				0.5f);
		addView(weekdayRow, titleParams);

		// The first seven dates of getWeeks() name the label columns, so the labels follow the day
		// order of the first week.
		CalendarDate[] dates = date.getWeeks();
		for (int col = 0; col < 7; col++) {
			CalendarDate d = dates[col];
			StyledTextView2 dayView = dayLabels[col];
			dayView.setText(weekdayFormat.format(d.toDate()));
		}

		LinearLayout.LayoutParams rowDividerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0,
				0.01f);
		LinearLayout.LayoutParams colDividerParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT,
				0.005f);

		// Sized to the whole dates array. Tiles fill index row*7+col for each of getWeeksCount()
		// rows; for example, row 2, column 3 is index 17.
		dayViews = new ValueTileView[dates.length];

		final Context context = getHostContext();
		if (context != null) {
			int weeks = date.getWeeksCount();
			for (int row = 0; row < weeks; row++) {
				View rowDivider = new View(context);
				rowDivider.setBackgroundColor(dividerColor);
				addView(rowDivider, rowDividerParams);

				LinearLayout rowView = new LinearLayout(context);
				rowView.setOrientation(LinearLayout.HORIZONTAL);
				addView(rowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						0, 1));

				for (int col = 0; col < 7; col++) {
					// Column dividers go only between tiles, six per row. The divider added above
					// each week, plus the one after the loop, puts a line above and below every
					// week.
					if (col > 0) {
						View colDivider = new View(context);
						colDivider.setBackgroundColor(dividerColor);
						rowView.addView(colDivider, colDividerParams);
					}

					final int i = (row * 7) + col;
					final ValueTileView day = new ValueTileView(context);
					day.setup(useHeartRate);

					rowView.addView(day, new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT, 1));

					final CalendarDate item = dates[i];
					// Dates from a neighbouring month in the first or last week are bound with
					// false.
					final boolean iCurrentMonth = item.isSameMonth(date);
					day.bind(item, iCurrentMonth);
					day.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null)
								listener.onDayClick(MonthCalendarView.this, item);
						}
					});
					dayViews[i] = day;
				}
			}

			View rowDivider = new View(context);
			rowDivider.setBackgroundColor(dividerColor);
			addView(rowDivider, rowDividerParams);
		}
	}

	ValueTileView[] getDayViews() {
		return dayViews;
	}

	void highlightDay(CalendarDate selection) {
		CalendarDate today = CalendarDate.today();

		// Colour priority per tile: the selected day first, then today, then a tile whose
		// isHighlighted is true, else the plain table background. A null selection skips the first
		// test.
		for (ValueTileView v : dayViews) {
			int color;

			if (selection != null && v.getItem().isSameDay(selection))
				color = selectedColor;
			else if (v.getItem().isSameDay(today))
				color = todayColor;
			else if (v.isHighlighted())
				color = defaultColor;
			else
				color = plainColor;

			v.setBackgroundColor(color);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		Context context = getHostContext();
		if (context != null) {
			// Heights are zero before the first layout pass, so styling waits until the rows are
			// measured. The current month's title is the sample text the font is fitted to.
			int titleHeight = titleView.getHeight();
			if (titleHeight > 0) {
				String title = monthFormat.format(CalendarDate.today().toDate());
				TextStyler style = new TextStyler(TextStyle.App, context, 0.0, titleHeight, title, -4);
				titleView.setStyle(style);
			}

			// The first label's height stands for all seven because they have equal weights, and
			// one style built from today's weekday name is shared by every label.
			int dayHeight = dayLabels[0].getHeight();
			if (dayHeight > 0) {
				String day = weekdayFormat.format(CalendarDate.today().toDate());
				TextStyler style = new TextStyler(TextStyle.App, context, 0.0, dayHeight, day, -4);
				for (StyledTextView2 v : dayLabels)
					v.setStyle(style);
			}
		}
	}

	// Subclasses ////////////////////////////////////////////////////////////

	abstract static class MonthListener {

		abstract void onPrevClick(MonthCalendarView view);
		abstract void onNextClick(MonthCalendarView view);

		abstract void onDayClick(MonthCalendarView view, CalendarDate date);
	}

	// Data ///////////////////////////////////////////////////////////////////

	private MonthListener listener;
	private WeakReference<Context> contextRef;

	private View headerView;
	private DateFormat monthFormat;
	private StyledTextView2 titleView;

	private View weekdayRow;
	private DateFormat weekdayFormat;
	private StyledTextView2[] dayLabels;

	private ValueTileView[] dayViews;

	private static final int dividerColor = Colors.gray192;
	private static final int todayColor = Colors.systemGray;
	private static final int selectedColor = Colors.systemBlue;
	private static final int defaultColor = Colors.rgba(1.0, 250 / 255.0, 240 / 255.0, 1.0);
	private static final int plainColor = TableCell.backgroundColor;
}
