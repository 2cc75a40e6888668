/*
 * Shows current weather in a frame whose child views exist only while it is attached to a window.
 * The weather shown is temperature, condition, station, wind, humidity, sunrise and sunset.
 * onAttachedToWindow builds the layout, applies colors, fills the labels and then notifies the
 * listener. onDetachedFromWindow notifies first, then removes and nulls every child view. While
 * detached, setWeather and setDark only store their value; while attached they apply it at once,
 * because the labels they touch exist only then. The context and the listener are held through
 * weak references.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

final class WeatherView extends SafeFrameLayout {
   /**
    * Both callbacks are empty by default, so subclasses override only the ones they need.
    */
   abstract static class WeatherListener {
      void onWeatherAttached(WeatherView weatherView) {
      }

      void onWeatherDetached(WeatherView weatherView) {
      }

   }

   /**
    * True between attach and detach. It guards the setters that touch the child views.
    */
   private boolean attached;
   private StyledTextView2 conditionLabel;
   private WeakReference<Context> contextRef;
   private boolean dark;
   private WeakReference<WeatherListener> listenerRef;
   private ImageView iconView;
   private StyledTextView2 humidityLabel;
   private StyledTextView2 stationLabel;
   private StyledTextView2 sunriseLabel;
   private StyledTextView2 sunsetLabel;
   private StyledTextView2 tempLabel;
   private WeatherData weather;
   private StyledTextView2 windLabel;

   WeatherView(Context context) {
      super(context);
      this.setContext(context);
   }

   private void applyColors() {
      int black = Colors.blackOpaque;
      int white = Colors.whiteOpaque2;
      int gray4Text = Colors.systemGray4;
      int gray3Text = Colors.systemGray3;

      // Dark mode pairs a black background with systemGray3 text, and light mode pairs a white
      // background with systemGray4 text, on all seven labels.
      if (this.dark) {
         this.setBackgroundColor(black);
         this.tempLabel.setTextColor(gray3Text);
         this.conditionLabel.setTextColor(gray3Text);
         this.stationLabel.setTextColor(gray3Text);
         this.windLabel.setTextColor(gray3Text);
         this.humidityLabel.setTextColor(gray3Text);
         this.sunriseLabel.setTextColor(gray3Text);
         this.sunsetLabel.setTextColor(gray3Text);
      } else {
         this.setBackgroundColor(white);
         this.tempLabel.setTextColor(gray4Text);
         this.conditionLabel.setTextColor(gray4Text);
         this.stationLabel.setTextColor(gray4Text);
         this.windLabel.setTextColor(gray4Text);
         this.humidityLabel.setTextColor(gray4Text);
         this.sunriseLabel.setTextColor(gray4Text);
         this.sunsetLabel.setTextColor(gray4Text);
      }

   }

   /**
    * Null when no context was set or the weak reference has been cleared.
    */
   private Context getContextOrNull() {
      Context ctx = null;
      if (this.contextRef != null) {
         ctx = this.contextRef.get();
      }

      return ctx;
   }

   private StyledTextView2 createLabel(Context context) {
      StyledTextView2 label = new StyledTextView2(context);
      label.setStyle(AppUtils.textStyle(14.0F, true));
      return label;
   }

   /**
    * Called on every attach, because detach removes all children. Nothing is built if the context
    * is gone.
    */
   private void buildLayout() {
      Context context = this.getContextOrNull();
      if (context != null) {
         LinearLayout outer = new LinearLayout(context);
         // Orientations 0 and 1 are horizontal and vertical, and -2 is WRAP_CONTENT. Gravity 17
         // centers this row in the frame, with a 4dp bottom margin.
         outer.setOrientation(0);
         FrameLayout.LayoutParams outerLp = new FrameLayout.LayoutParams(-2, -2);
         outerLp.gravity = 17;
         outerLp.setMargins(0, 0, 0, AppUtils.dpToPx(4.0F));
         this.addView(outer, outerLp);
         LinearLayout expandingColumn = new LinearLayout(context);
         expandingColumn.setOrientation(1);
         LinearLayout.LayoutParams expandingColumnLp = new LinearLayout.LayoutParams(-2, -2);
         // Gravity 80 aligns this column to the bottom of the outer row; the right column uses the
         // same.
         expandingColumnLp.gravity = 80;
         outer.addView(expandingColumn, expandingColumnLp);
         LinearLayout topRow = new LinearLayout(context);
         topRow.setOrientation(0);
         LinearLayout.LayoutParams topRowLp = new LinearLayout.LayoutParams(-2, -2);
         expandingColumn.addView(topRow, topRowLp);
         this.iconView = new ImageView(context);
         LinearLayout.LayoutParams iconViewCfg = new LinearLayout.LayoutParams(-2, -2);
         topRow.addView(this.iconView, iconViewCfg);
         this.tempLabel = this.createLabel(context);
         // The temperature swaps the size 14 style from createLabel for 32 and sits vertically
         // centered (gravity 16) beside the icon.
         this.tempLabel.setStyle(AppUtils.textStyle(32.0F, true));
         LinearLayout.LayoutParams tempLabelLp = new LinearLayout.LayoutParams(-2, -2);
         tempLabelLp.gravity = 16;
         topRow.addView(this.tempLabel, tempLabelLp);
         this.conditionLabel = this.createLabel(context);
         LinearLayout.LayoutParams conditionLabelLp = new LinearLayout.LayoutParams(-2, -2);
         expandingColumn.addView(this.conditionLabel, conditionLabelLp);
         this.stationLabel = this.createLabel(context);
         LinearLayout.LayoutParams stationLabelLp = new LinearLayout.LayoutParams(-2, -2);
         expandingColumn.addView(this.stationLabel, stationLabelLp);
         LinearLayout fixedColumn = new LinearLayout(context);
         fixedColumn.setOrientation(1);
         LinearLayout.LayoutParams fixedColumnLp = new LinearLayout.LayoutParams(-2, -2);
         fixedColumnLp.gravity = 80;
         // The right column sits 14dp from the left one and stacks wind, humidity, sunrise and
         // sunset.
         fixedColumnLp.setMargins(AppUtils.dpToPx(14.0F), 0, 0, 0);
         outer.addView(fixedColumn, fixedColumnLp);
         this.windLabel = this.createLabel(context);
         LinearLayout.LayoutParams windLabelLp = new LinearLayout.LayoutParams(-2, -2);
         fixedColumn.addView(this.windLabel, windLabelLp);
         this.humidityLabel = this.createLabel(context);
         LinearLayout.LayoutParams humidityLabelLp = new LinearLayout.LayoutParams(-2, -2);
         fixedColumn.addView(this.humidityLabel, humidityLabelLp);
         this.sunriseLabel = this.createLabel(context);
         LinearLayout.LayoutParams sunriseLabelLp = new LinearLayout.LayoutParams(-2, -2);
         fixedColumn.addView(this.sunriseLabel, sunriseLabelLp);
         this.sunsetLabel = this.createLabel(context);
         LinearLayout.LayoutParams sunsetLabelLp = new LinearLayout.LayoutParams(-2, -2);
         fixedColumn.addView(this.sunsetLabel, sunsetLabelLp);
      }

   }

   /**
    * Turns a missing value into an empty string before it is formatted.
    */
   private String nonNullText(String value) {
      return value == null ? "" : value;
   }

   private void setContext(Context context) {
      this.contextRef = new WeakReference<Context>(context);
   }

   private void updateWeather() {
      // Null or empty weather clears every label and the icon.
      if (this.weather != null && !this.weather.isEmpty()) {
         String conditionStr = this.weather.getCondition();
         // An empty condition hides its label with GONE (8). A present one sets it VISIBLE (0)
         // again, since an earlier update may have hidden it.
         if (AppUtils.isNotEmpty(conditionStr)) {
            this.conditionLabel.setText(conditionStr);
            this.conditionLabel.setVisibility(0);
         } else {
            this.conditionLabel.setVisibility(8);
         }

         int t;
         if (AppUtils.useCelsius) {
            t = this.weather.getTemperatureCelsius();
         } else {
            t = this.weather.getTemperatureFahrenheit();
         }

         // An invalid temperature clears the label. For example, 21 in the chosen scale shows as
         // 21°.
         String tempStr = AppUtils.isValidTemperature(t) ? AppUtils.format("%d%s", t, "°") : null;
         this.tempLabel.setText(tempStr);
         this.stationLabel.setText(this.weather.getStationName());
         int windSpeed;
         String speedStr;
         // Kilometers select the kilometer value and format, nautical miles select knots, and any
         // other unit selects miles. An invalid speed leaves the speed text empty.
         if (AppUtils.distanceMeasure == DistanceUnit2.Kilometers) {
            windSpeed = this.weather.getWindSpeedKilometers();
            if (AppUtils.isValidSpeed(windSpeed)) {
               speedStr = AppUtils.format(AppUtils.localize("majorSpeedMeasureKilometersWithValue"), AppUtils.format("%d", windSpeed));
            } else {
               speedStr = "";
            }
         } else if (AppUtils.distanceMeasure == DistanceUnit2.NauticalMiles) {
            windSpeed = this.weather.getWindSpeedKnots();
            if (AppUtils.isValidSpeed(windSpeed)) {
               speedStr = AppUtils.format(AppUtils.localize("majorSpeedMeasureNauticalMilesWithValue"), AppUtils.format("%d", windSpeed));
            } else {
               speedStr = "";
            }
         } else {
            windSpeed = this.weather.getWindSpeedMiles();
            if (AppUtils.isValidSpeed(windSpeed)) {
               speedStr = AppUtils.format(AppUtils.localize("majorSpeedMeasureMilesWithValue"), AppUtils.format("%d", windSpeed));
            } else {
               speedStr = "";
            }
         }

         // the wind direction is only appended when there is some wind
         String windWhole = speedStr;
         // The check uses the raw speed, so a positive speed that failed the validity test still
         // gets the direction after an empty speed text. For example, 12 with direction NW becomes
         // the formatted speed followed by " NW".
         if (windSpeed > 0) {
            windWhole = windWhole + AppUtils.format(" %s", this.nonNullText(this.weather.getWindDirection()));
         }

         // With no valid speed, the wind format still shows with an empty value.
         String windStr = AppUtils.format(AppUtils.localize("WeatherWindFmt"), windWhole);
         this.windLabel.setText(windStr);
         String humidity = "";
         if (AppUtils.isValidHumidity(this.weather.getHumidity())) {
            // %% prints a literal percent sign, so 65 gives 65%. An invalid humidity leaves the
            // value empty.
            humidity = AppUtils.format("%d%%", this.weather.getHumidity());
         }

         String humidityStr = AppUtils.format(AppUtils.localize("WeatherHumidityFmt"), humidity);
         this.humidityLabel.setText(humidityStr);
         String sunriseStr = AppUtils.format(AppUtils.localize("WeatherSunriseFmt"), this.nonNullText(this.weather.getSunrise()));
         this.sunriseLabel.setText(sunriseStr);
         String sunsetStr = AppUtils.format(AppUtils.localize("WeatherSunsetFmt"), this.nonNullText(this.weather.getSunset()));
         this.sunsetLabel.setText(sunsetStr);
         String iconStr = this.weather.getIconName();
         // The icon view keeps its previous image when the name is missing or loadIcon returns
         // null.
         if (iconStr != null) {
            Drawable icon = AppUtils.loadIcon(iconStr);
            if (icon != null) {
               this.iconView.setImageDrawable(icon);
            }
         }
      } else {
         this.conditionLabel.setText(null);
         this.tempLabel.setText(null);
         this.stationLabel.setText(null);
         this.windLabel.setText(null);
         this.humidityLabel.setText(null);
         this.sunriseLabel.setText(null);
         this.sunsetLabel.setText(null);
         this.iconView.setImageDrawable(null);
      }

   }

   WeatherData getWeather() {
      return this.weather;
   }

   void setListener(WeatherView.WeatherListener listener) {
      this.listenerRef = new WeakReference<WeatherView.WeatherListener>(listener);
   }

   /**
    * Stored even while detached, so the next attach shows it.
    */
   void setWeather(WeatherData weather) {
      this.weather = weather;
      if (this.attached) {
         this.updateWeather();
      }

   }

   /**
    * Only the flag is kept while detached; applyColors reads it on the next attach.
    */
   void setDark(boolean dark) {
      this.dark = dark;
      if (this.attached) {
         this.applyColors();
      }

   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      this.attached = true;
      this.buildLayout();
      this.applyColors();
      this.updateWeather();
      // The listener is notified only after layout, colors and content are in place, so it sees a
      // filled view.
      if (this.listenerRef != null) {
         WeatherView.WeatherListener listener = this.listenerRef.get();
         if (listener != null) {
            listener.onWeatherAttached(this);
         }
      }

   }

   @Override
   protected void onDetachedFromWindow() {
      // The listener is told before the views are removed, while the view is still populated.
      if (this.listenerRef != null) {
         WeatherView.WeatherListener listener = this.listenerRef.get();
         if (listener != null) {
            listener.onWeatherDetached(this);
         }
      }

      this.removeAllViews();
      // Dropping the label references and clearing attached makes setWeather and setDark skip
      // their updates until the next attach rebuilds everything.
      this.tempLabel = null;
      this.conditionLabel = null;
      this.stationLabel = null;
      this.windLabel = null;
      this.humidityLabel = null;
      this.sunriseLabel = null;
      this.sunsetLabel = null;
      this.iconView = null;
      this.attached = false;
      super.onDetachedFromWindow();
   }
}
