/*
 * Shows a grouped table of weather fields for one WeatherData object, lets the user edit each
 * field in its own picker or text dialog, and can fetch a fresh observation to replace it. Table
 * rows come from settingsItems, whose entry ids drive both cell binding and the tap handler, so
 * each id stands for one field. Every edit writes into the weather object, calls onWeatherChanged
 * and reloads its row, and Done reports onWeatherDone. Observation results reach the dialog
 * through two notifications subscribed at construction and dropped in clearState. setWeather must
 * be called before show, because binding reads weather without a null check.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lannebex.aeris.model.ErrorInfo;

import java.util.ArrayList;
import java.util.TimeZone;

final class WeatherSettingsDialog extends AppAlertDialog {
   /**
    * Built in show and released in clearState, so it is null before show and after clearState.
    */
   private TableView settingsList;
   /**
    * Row entries with stable ids 0 to 9; the switch statements in bindItem and onItemUpdated key
    * on these ids, not on row positions.
    */
   private EventLog settingsItems;
   /**
    * Gets onWeatherChanged after every edit or fetched observation and onWeatherDone when Done is
    * pressed; it may be null, and every call site checks for that.
    */
   private Listener listener10;
   /**
    * Condition keys indexed in step with conditionLabels; a picked choice is turned back into a
    * key by indexing this list.
    */
   private ArrayList<String> conditionNames;
   private ArrayList<String> windDirectionNames;
   /**
    * Labels for conditionNames, each added under its index in that list and then sorted for
    * display.
    */
   private SortedItemList conditionLabels;
   private SortedItemList windDirectionLabels;
   /**
    * The object all edits write into; it is replaced as a whole when an observation arrives.
    */
   private WeatherData weather;
   /**
    * Progress dialog open while an observation is being fetched; either notification handler or
    * clearState closes it and clears this field.
    */
   private AppAlertDialog2 addDialog;
   /**
    * Handles both observation notifications and is kept so clearState can unsubscribe it.
    */
   private ValueSink observationListener;

   /**
    * Callbacks to the owner: onWeatherChanged after each change with the current weather object,
    * and onWeatherDone when Done is tapped.
    */
   abstract static class Listener {
      abstract void onWeatherChanged(WeatherData weather);
      abstract void onWeatherDone(WeatherData weather);
   }

   /**
    * Builds the row entries and subscribes to observation notifications right away, so results can
    * arrive even before show.
    */
   WeatherSettingsDialog(Context context) {
      super(context);
      initialize();
   }

   private void initialize() {
      settingsItems = EventLog.create();
      // Opens the first section, which holds the nine editable fields with ids 0 to 8.
      settingsItems.startMarker();
      settingsItems.addEntry(0, AppUtils.localize("WeatherConditions"));
      settingsItems.addEntry(1, AppUtils.localize("WeatherTemperature"));
      settingsItems.addEntry(2, AppUtils.localize("WeatherLocation"));
      settingsItems.addEntry(3, AppUtils.localize("WeatherWindSpeed"));
      settingsItems.addEntry(4, AppUtils.localize("WeatherWindDirection"));
      settingsItems.addEntry(5, AppUtils.localize("WeatherHumidity"));
      settingsItems.addEntry(6, AppUtils.localize("WeatherSunrise"));
      settingsItems.addEntry(7, AppUtils.localize("WeatherSunset"));
      settingsItems.addEntry(8, AppUtils.localize("WeatherSky"));
      // The second section, holding only the add row with id 9, exists only when the weather
      // feature is available, so the table has one or two sections.
      if (FeatureGate.isAvailable(Feature.Weather)) {
         settingsItems.startMarker();
         settingsItems.addEntry(9, AppUtils.localize("AddWeather"));
      }
      // Dispatches by notification name; any other name is ignored.
      observationListener = new ValueSink() {
         @Override
         public void put(String name, Object value) {
            switch (name) {
               case "WeatherObservationSuccessNotification":
                  applyObservation(value);
                  break;
               case "WeatherObservationFailureNotification":
                  showObservationFailure(value);
                  break;
            }
         }
      };
      NotificationCenter.subscribe("WeatherObservationSuccessNotification", observationListener);
      NotificationCenter.subscribe("WeatherObservationFailureNotification", observationListener);
   }

   /**
    * Rebuilt each time the condition picker opens, so labels follow the current day or night flag
    * that conditionFor receives. Without a context it returns early and leaves the previous lists
    * in place. It reads weather without a null check.
    */
   private void loadConditionLabels() {
      if (getContext() == null) {
         return;
      }
      conditionNames = new ArrayList<>();
      conditionNames.add("Blizzard");
      conditionNames.add("BlowingDust");
      conditionNames.add("BlowingSnow");
      conditionNames.add("Breezy");
      conditionNames.add("Clear");
      conditionNames.add("Cloudy");
      conditionNames.add("Drizzle");
      conditionNames.add("Flurries");
      conditionNames.add("Foggy");
      conditionNames.add("FreezingDrizzle");
      conditionNames.add("FreezingRain");
      conditionNames.add("Frigid");
      conditionNames.add("Hail");
      conditionNames.add("Haze");
      conditionNames.add("HeavyRain");
      conditionNames.add("HeavySnow");
      conditionNames.add("Hot");
      conditionNames.add("Hurricane");
      conditionNames.add("IsolatedThunderstorms");
      conditionNames.add("MostlyClear");
      conditionNames.add("MostlyCloudy");
      conditionNames.add("PartlyCloudy");
      conditionNames.add("Rain");
      conditionNames.add("ScatteredThunderstorms");
      conditionNames.add("Sleet");
      conditionNames.add("Smoky");
      conditionNames.add("Snow");
      conditionNames.add("StrongStorms");
      conditionNames.add("SunFlurries");
      conditionNames.add("SunShowers");
      conditionNames.add("Thunderstorms");
      conditionNames.add("TropicalStorm");
      conditionNames.add("Windy");
      conditionNames.add("WintryMix");
      conditionLabels = SortedItemList.create();
      // Each label is added with its index in conditionNames as its id; onChoiceSelected reads
      // conditionNames at the reported choice, and getSelectedChoice returns such an index.
      for (int i = 0; i < conditionNames.size(); i++) {
         WeatherData.WeatherCondition condition = WeatherData.conditionFor(conditionNames.get(i), weather.isDaytime());
         conditionLabels.addText(i, condition.getLabel());
      }
      conditionLabels.sort();
   }

   /**
    * Rebuilt each time the direction picker opens. No sort is applied, so labels keep the compass
    * order of windDirectionNames, and each is added under its index so a picked choice maps back
    * to a direction code.
    */
   private void loadWindDirectionLabels() {
      if (getContext() == null) {
         return;
      }
      windDirectionNames = new ArrayList<>();
      windDirectionNames.add("N");
      windDirectionNames.add("NNE");
      windDirectionNames.add("NE");
      windDirectionNames.add("ENE");
      windDirectionNames.add("E");
      windDirectionNames.add("ESE");
      windDirectionNames.add("SE");
      windDirectionNames.add("SSE");
      windDirectionNames.add("S");
      windDirectionNames.add("SSW");
      windDirectionNames.add("SW");
      windDirectionNames.add("WSW");
      windDirectionNames.add("W");
      windDirectionNames.add("WNW");
      windDirectionNames.add("NW");
      windDirectionNames.add("NNW");
      windDirectionLabels = SortedItemList.create();
      for (int i = 0; i < windDirectionNames.size(); i++) {
         String direction = WeatherData.windDirectionLabel(windDirectionNames.get(i));
         windDirectionLabels.addText(i, direction);
      }
   }

   /**
    * Opens a progress dialog and, once it reports ready, requests an observation. The result comes
    * back as one of the two notifications handled in initialize, and both handlers close the
    * dialog through the addDialog reference kept here.
    */
   private void showAddWeatherDialog() {
      Context context = getContext();
      if (context == null) {
         return;
      }
      addDialog = new AppAlertDialog2(context);
      addDialog.setTitle(AppUtils.localize("AddWeather"));
      addDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
         @Override
         void onReady() {
            WeatherManager.requestObservation(true);
         }
      });
      addDialog.show();
   }

   /**
    * The progress dialog is closed first, so it never stays on screen behind the error alert. The
    * value is cast to ErrorInfo without a check, so any other type throws.
    */
   private void showObservationFailure(Object value) {
      if (addDialog != null) {
         addDialog.safeRelease();
         addDialog = null;
      }
      ErrorInfo error = (ErrorInfo) value;
      // The message joins the error's description and code with a space. It is always logged, and
      // it is shown in an alert titled like the add row only while a context is still present.
      String message = AppUtils.format("%s %s", error.description, error.code);
      AppLog.logFormatted("WeatherEditDialog weatherObservationFailure", "%s", message);
      Context context = getContext();
      if (context != null) {
         AppAlertDialog alert = new AppAlertDialog(context);
         alert.setTitle(AppUtils.localize("AddWeather"));
         alert.setMessage(message);
         alert.setPositiveLabel(AppUtils.localize("OK"));
         alert.show();
      }
   }

   /**
    * Closes the progress dialog first in every case, even for a null result. A non-null value
    * replaces the weather reference with the received object, so later edits go to it, and the
    * whole table reloads because every field may differ. The cast throws if the notification
    * carries another type.
    */
   private void applyObservation(Object value) {
      if (addDialog != null) {
         addDialog.safeRelease();
         addDialog = null;
      }
      WeatherData data = (WeatherData) value;
      if (data != null) {
         weather = data;
         if (listener10 != null) {
            listener10.onWeatherChanged(data);
         }
         TableView.reloadData(settingsList);
      }
   }

   /**
    * Replaces any earlier listener; passing null stops the callbacks.
    */
   void setListener2(Listener listener) {
      listener10 = listener;
   }

   /**
    * Only the reference is stored, so the dialog's edits change the caller's own object. Must be
    * called before show.
    */
   void setWeather(WeatherData weatherData) {
      weather = weatherData;
   }

   /**
    * Without a context it returns without showing. Otherwise it builds the table and its data
    * source, wraps them in a layout with margins, sets the dialog non-cancelable with a single
    * Done button, and then shows it.
    */
   @Override
   public void show() {
      Context context = getContext();
      if (context == null) {
         return;
      }
      setTitle(AppUtils.localize("Weather"));
      settingsList = new TableView(context);
      settingsList.setStyle(TableView.TableStyle.Grouped);
      settingsList.setDataSource(new TableView.TableDataSource() {
         // sizeHint, markerCount and countInMarker give the table the item total, the section
         // count and the rows in each section, which is one or two sections depending on the
         // feature gate.
         @Override
         int getItemCount() {
            return settingsItems.sizeHint();
         }

         @Override
         int getSpanCount() {
            return settingsItems.markerCount();
         }

         @Override
         int getItemType(int section) {
            return settingsItems.countInMarker(section);
         }

         @Override
         int getPosition(int section, int row) {
            // Turns a section and row into the entry id that bindItem and onItemUpdated switch on.
            return settingsItems.findIdByPair(section, row);
         }

         @Override
         TableCell bindItem(int section, int row, TableCell cell) {
            int cellId = settingsItems.findIdByPair(section, row);
            // A recycled cell is reused as it is. A new cell gets the Value1 style for the nine
            // field rows, which show a detail value, and the default style for the add row.
            // Without a context no cell is made and null is returned.
            if (cell == null) {
               if (cellId != 9) {
                  Context context = getContext();
                  if (context != null) {
                     cell = new TableCell(context);
                     cell.setStyle(TableCell.CellStyle.Value1);
                  }
               } else {
                  Context context = getContext();
                  if (context != null) {
                     cell = new TableCell(context);
                  }
               }
            }
            if (cell != null) {
               cell.setText(settingsItems.textAt(section, row));
               switch (cellId) {
                  case 0: // weather conditions
                     // An empty or missing key clears the detail text; otherwise the label depends
                     // on the day or night flag.
                     String conditionCode = weather.getConditionKey();
                     if (AppUtils.isNotEmpty(conditionCode)) {
                        WeatherData.WeatherCondition condition = WeatherData.conditionFor(conditionCode, weather.isDaytime());
                        cell.setDetailText(condition.getLabel());
                     } else {
                        cell.setDetailText(null);
                     }
                     break;
                  case 1: // weather temperature
                     // Validity is checked on the Celsius value only, and the unit shown follows
                     // useCelsius; an unset temperature leaves the detail blank.
                     if (AppUtils.isValidTemperature(weather.getTempCelsius())) {
                        if (AppUtils.useCelsius) {
                           cell.setDetailText(AppUtils.format("%d %s", weather.getTempCelsius(), "\u2103"));
                        } else {
                           cell.setDetailText(AppUtils.format("%d %s", weather.getTempFahrenheit(), "\u2109"));
                        }
                     } else {
                        cell.setDetailText(null);
                     }
                     break;
                  case 2: // weather location
                     cell.setDetailText(weather.getLocation());
                     break;
                  case 3: // weather wind speed
                     // The unit comes from distanceMeasure: kilometers, nautical miles, or miles
                     // for any other value. Each branch shows the stored speed for that unit
                     // through a localized format with the integer inserted, or a blank detail
                     // when that speed is invalid.
                     if (AppUtils.distanceMeasure == DistanceUnit2.Kilometers) {
                        if (AppUtils.isValidSpeed(weather.getWindSpeedKm())) {
                           String format = AppUtils.localize("majorSpeedMeasureKilometersWithValue");
                           cell.setDetailText(AppUtils.format(format, AppUtils.format("%d", weather.getWindSpeedKm())));
                        } else {
                           cell.setDetailText(null);
                        }
                     } else if (AppUtils.distanceMeasure == DistanceUnit2.NauticalMiles) {
                        if (AppUtils.isValidSpeed(weather.getWindSpeedNm())) {
                           String format = AppUtils.localize("majorSpeedMeasureNauticalMilesWithValue");
                           cell.setDetailText(AppUtils.format(format, AppUtils.format("%d", weather.getWindSpeedNm())));
                        } else {
                           cell.setDetailText(null);
                        }
                     } else {
                        if (AppUtils.isValidSpeed(weather.getWindSpeedMph())) {
                           String format = AppUtils.localize("majorSpeedMeasureMilesWithValue");
                           cell.setDetailText(AppUtils.format(format, AppUtils.format("%d", weather.getWindSpeedMph())));
                        } else {
                           cell.setDetailText(null);
                        }
                     }
                     break;
                  case 4: // weather wind direction
                     String windDirectionCode = weather.getWindDirection();
                     if (AppUtils.isNotEmpty(windDirectionCode)) {
                        String direction = WeatherData.windDirectionLabel(windDirectionCode);
                        cell.setDetailText(direction);
                     } else {
                        cell.setDetailText(null);
                     }
                     break;
                  case 5: // weather humidity
                     if (AppUtils.isValidHumidity(weather.getHumidity())) {
                        // The doubled percent sign prints one literal percent sign, so 65 shows as
                        // 65%.
                        cell.setDetailText(AppUtils.format("%d%%", weather.getHumidity()));
                     } else {
                        cell.setDetailText(null);
                     }
                     break;
                  case 6: // weather sunrise
                     cell.setDetailText(weather.getSunriseText());
                     // Sunrise and sunset get a disclosure indicator while editing, because
                     // tapping them opens a date and time picker.
                     cell.setEditingAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                     break;
                  case 7: // weather sunset
                     cell.setDetailText(weather.getSunsetText());
                     cell.setEditingAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                     break;
                  case 8: // weather sky
                     // The sky row shows day or night from the stored flag.
                     String timeOfDay = AppUtils.localize(weather.isDaytime() ? "WeatherDay" : "WeatherNight");
                     cell.setDetailText(timeOfDay);
                     break;
                  case 9: // add weather
                     // The add row has no detail text and centers its label.
                     cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                     break;
               }
            }
            return cell;
         }

         @Override
         void onItemUpdated(int section, int row, TableCell cell) {
            // Dispatches a tap by entry id. Each case stops without a context; otherwise it opens
            // an editor whose confirm path writes weather, notifies listener10 and reloads only
            // this row.
            final int cellId = settingsItems.findIdByPair(section, row);
            switch (cellId) {
               case 0: // weather conditions
               {
                  Context context = getContext();
                  if (context == null) {
                     break;
                  }
                  // Loads the labels just before the picker opens, so conditionNames is ready for
                  // both callbacks below.
                  loadConditionLabels();
                  ChoiceDialog2 dialog = new ChoiceDialog2(context);
                  dialog.setTitle(AppUtils.localize("WeatherConditions"));
                  dialog.addItems(conditionLabels);
                  dialog.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                     @Override
                     void onChoiceSelected(int choice) {
                        String conditionCode = conditionNames.get(choice);
                        weather.setCondition(conditionCode);
                        if (listener10 != null) {
                           listener10.onWeatherChanged(weather);
                        }
                        TableView.reloadRow(settingsList, section, row);
                     }

                     @Override
                     Integer getSelectedChoice() {
                        // Matches by label rather than by key. The stored key's label under the
                        // current sky flag is compared with each listed key's label and the first
                        // match wins, so a stored key outside the list that shares a label still
                        // selects a row. Returns null when no key is stored or nothing matches.
                        String conditionCode = weather.getConditionKey();
                        if (AppUtils.isNotEmpty(conditionCode)) {
                           WeatherData.WeatherCondition condition = WeatherData.conditionFor(conditionCode, weather.isDaytime());
                           String label = condition.getLabel();
                           for (int i = 0; i < conditionNames.size(); i++) {
                              condition = WeatherData.conditionFor(conditionNames.get(i), weather.isDaytime());
                              if (label.equals(condition.getLabel())) {
                                 return i;
                              }
                           }
                        }
                        return null;
                     }
                  });
                  dialog.show();
                  break;
               }
               case 1: // weather temperature
               {
                  Context context = getContext();
                  if (context == null) {
                     break;
                  }
                  TextEditDialog dialog = new TextEditDialog(context, InputType.SignedInteger);
                  dialog.setTitle(AppUtils.localize("WeatherTemperature"));
                  dialog.setListener(new TextEditDialog.EditCallback() {
                     // Prefills the editor in the unit in use; null leaves it empty when no valid
                     // temperature is stored.
                     @Override
                     String getValue() {
                        if (AppUtils.isValidTemperature(weather.getTempCelsius())) {
                           int temp = AppUtils.useCelsius ? weather.getTempCelsius() : weather.getTempFahrenheit();
                           return AppUtils.format("%d", temp);
                        }
                        return null;
                     }

                     @Override
                     boolean canSave(String value) {
                        return true; // allow save empty temperature
                     }

                     @Override
                     void save(String value, boolean confirmed) {
                        if (!confirmed) {
                           return;
                        }
                        // Both units are always written together so they stay consistent. The
                        // typed value goes to the chosen unit and the converted value, truncated
                        // toward zero by the int cast, goes to the other; a conversion result of
                        // 26.6 stores 26, and -3.8 stores -3. Empty or unparsable text falls
                        // through to the unset branch.
                        boolean hasValidValue = false;
                        if (AppUtils.isNotEmpty(value)) {
                           Integer temp = AppUtils.parseInteger(value);
                           if (temp != null) {
                              hasValidValue = true;
                              if (AppUtils.useCelsius) {
                                 weather.setTempCelsius(temp);
                                 weather.setTempFahrenheit((int) AppUtils.celsiusToFahrenheit(temp));
                              } else {
                                 weather.setTempFahrenheit(temp);
                                 weather.setTempCelsius((int) AppUtils.fahrenheitToCelsius(temp));
                              }
                           }
                        }
                        if (!hasValidValue) {
                           // -200 marks the temperature as unset
                           weather.setTempFahrenheit(-200);
                           weather.setTempCelsius(-200);
                        }
                        if (listener10 != null) {
                           listener10.onWeatherChanged(weather);
                        }
                        TableView.reloadRow(settingsList, section, row);
                     }
                  });
                  dialog.show();
                  break;
               }
               case 2: // weather location
               {
                  Context context = getContext();
                  if (context == null) {
                     break;
                  }
                  // Location is free text and is saved as typed on confirm, including empty text.
                  TextEditDialog dialog = new TextEditDialog(context, InputType.Title);
                  dialog.setTitle(AppUtils.localize("WeatherLocation"));
                  dialog.setListener(new TextEditDialog.EditCallback() {
                     @Override
                     String getValue() {
                        return weather.getLocation();
                     }

                     @Override
                     boolean canSave(String value) {
                        return true;
                     }

                     @Override
                     void save(String value, boolean confirmed) {
                        if (!confirmed) {
                           return;
                        }
                        weather.setLocation(value);
                        if (listener10 != null) {
                           listener10.onWeatherChanged(weather);
                        }
                        TableView.reloadRow(settingsList, section, row);
                     }
                  });
                  dialog.show();
                  break;
               }
               case 3: // weather wind speed
               {
                  Context context = getContext();
                  if (context == null) {
                     break;
                  }
                  DistanceInputDialog dialog = new DistanceInputDialog(context);
                  dialog.setTitle(AppUtils.localize("WeatherWindSpeed"));
                  // Set up for whole numbers with two places before the point.
                  dialog.setLeftPlaces(2);
                  dialog.setRightPlaces(0);
                  dialog.setListener(new DistanceInputDialog.ValueListener() {
                     @Override
                     void onShowing(DistanceInputDialog dialog) {
                        // Prefills the picker with the stored speed in the unit in use, or 0 when
                        // that value is invalid.
                        int choice;
                        if (AppUtils.distanceMeasure == DistanceUnit2.Kilometers) {
                           choice = AppUtils.isValidSpeed(weather.getWindSpeedKm()) ?
                              weather.getWindSpeedKm() : 0;
                           dialog.setIntValue(choice);
                        }
                        else if (AppUtils.distanceMeasure == DistanceUnit2.NauticalMiles) {
                           choice = AppUtils.isValidSpeed(weather.getWindSpeedNm()) ?
                              weather.getWindSpeedNm() : 0;
                           dialog.setIntValue(choice);
                        } else {
                           choice = AppUtils.isValidSpeed(weather.getWindSpeedMph()) ?
                              weather.getWindSpeedMph() : 0;
                           dialog.setIntValue(choice);
                        }
                     }

                     @Override
                     void onValueSet(DistanceInputDialog dialog, boolean confirmed) {
                        if (!confirmed) {
                           return;
                        }
                        // The typed value is kept in the unit in use and converted through meters
                        // to the other two units, at 1000 m per km, 1609.344 m per mile and 1852 m
                        // per nautical mile, each rounded to the nearest integer. Example: 10 km
                        // gives 10000 m, so 6.21 mi is stored as 6 and 5.40 nm as 5.
                        if (AppUtils.distanceMeasure == DistanceUnit2.Kilometers) {
                           int choice = dialog.getIntValue();
                           weather.setSpeedKm(choice);
                           double speedMeters = choice * 1000.0D;
                           double miles = speedMeters / 1609.344D;
                           double nautical = speedMeters / 1852.0D;
                           weather.setSpeedMiles((int) Math.round(miles));
                           weather.setSpeedNm((int) Math.round(nautical));
                           if (listener10 != null) {
                              listener10.onWeatherChanged(weather);
                           }
                        }
                        else if (AppUtils.distanceMeasure == DistanceUnit2.NauticalMiles) {
                           int choice = dialog.getIntValue();
                           // Example: 10 nm gives 18520 m, so 18.52 km is stored as 19 and 11.51
                           // mi as 12.
                           double speedMeters = choice * 1852.0D;
                           double kilometers = speedMeters / 1000.0D;
                           double miles = speedMeters / 1609.344D;
                           weather.setSpeedKm((int) Math.round(kilometers));
                           weather.setSpeedMiles((int) Math.round(miles));
                           weather.setSpeedNm(choice);
                           if (listener10 != null) {
                              listener10.onWeatherChanged(weather);
                           }
                        } else {
                           int choice = dialog.getIntValue();
                           // Example: 10 mi gives 16093.44 m, so 16.09 km is stored as 16 and 8.69
                           // nm as 9.
                           double speedMeters = choice * 1609.344D;
                           double kilometers = speedMeters / 1000.0D;
                           double nautical = speedMeters / 1852.0D;
                           weather.setSpeedKm((int) Math.round(kilometers));
                           weather.setSpeedMiles(choice);
                           weather.setSpeedNm((int) Math.round(nautical));
                           if (listener10 != null) {
                              listener10.onWeatherChanged(weather);
                           }
                        }
                        // The row reload runs after all three branches, while the listener is
                        // notified inside each branch.
                        TableView.reloadRow(settingsList, section, row);
                     }
                  });
                  dialog.show();
                  break;
               }
               case 4: // weather wind direction
               {
                  Context context = getContext();
                  if (context == null) {
                     break;
                  }
                  // Rebuilt just before the picker opens, so windDirectionNames is ready for both
                  // callbacks.
                  loadWindDirectionLabels();
                  ChoiceDialog2 dialog = new ChoiceDialog2(context);
                  dialog.setTitle(AppUtils.localize("WeatherWindDirection"));
                  dialog.addItems(windDirectionLabels);
                  dialog.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                     @Override
                     void onChoiceSelected(int choice) {
                        String windDirection = windDirectionNames.get(choice);
                        weather.setWindDirection(windDirection);
                        if (listener10 != null) {
                           listener10.onWeatherChanged(weather);
                        }
                        TableView.reloadRow(settingsList, section, row);
                     }

                     @Override
                     Integer getSelectedChoice() {
                        // Needs an exact match on the direction code; an empty or unlisted code
                        // returns null and selects nothing.
                        String windDirection = weather.getWindDirection();
                        if (AppUtils.isNotEmpty(windDirection)) {
                           for (int i = 0; i < windDirectionNames.size(); i++) {
                              if (windDirectionNames.get(i).equals(windDirection)) {
                                 return i;
                              }
                           }
                        }
                        return null;
                     }
                  });
                  dialog.show();
                  break;
               }
               case 5: // weather humidity
               {
                  Context context = getContext();
                  if (context == null) {
                     break;
                  }
                  DistanceInputDialog dialog = new DistanceInputDialog(context);
                  dialog.setTitle(AppUtils.localize("WeatherHumidity"));
                  // Three places allow 100 to be typed; anything larger is clamped on save.
                  dialog.setLeftPlaces(3);
                  dialog.setRightPlaces(0);
                  dialog.setListener(new DistanceInputDialog.ValueListener() {
                     @Override
                     void onShowing(DistanceInputDialog dialog) {
                        int humidity = AppUtils.isValidHumidity(weather.getHumidity()) ?
                           weather.getHumidity() : 0;
                        dialog.setIntValue(humidity);
                     }

                     @Override
                     void onValueSet(DistanceInputDialog dialog, boolean confirmed) {
                        if (!confirmed) {
                           return;
                        }
                        int humidity = dialog.getIntValue();
                        // For example, 150 is saved as 100.
                        if (humidity > 100) {
                           humidity = 100;
                        }
                        weather.setHumidity(humidity);
                        if (listener10 != null) {
                           listener10.onWeatherChanged(weather);
                        }
                        TableView.reloadRow(settingsList, section, row);
                     }
                  });
                  dialog.show();
                  break;
               }
               case 6: // weather sunrise
               {
                  Context context = getContext();
                  if (context == null) {
                     break;
                  }
                  // A missing time zone is replaced by the device default and written back into
                  // weather before the picker opens, so it stays set even if the picker is
                  // cancelled. The picker then works in that zone.
                  TimeZone timeZone = weather.getTimeZone();
                  if (timeZone == null) {
                     timeZone = TimeZone.getDefault();
                     weather.setTimeZone(timeZone);
                  }
                  DateTimePickerDialog dialog = new DateTimePickerDialog(context);
                  dialog.setTitle(AppUtils.localize("WeatherSunrise"));
                  dialog.setTimeZone(timeZone);
                  dialog.setCallback(new DateTimePickerDialog.DateTimeCallback() {
                     @Override
                     void onBeforeShow(DateTimePickerDialog dialog) {
                        TimePoint sunrise = weather.getSunriseTime();
                        // With no stored sunrise, the picker starts at the current time.
                        if (sunrise == null) {
                           sunrise = TimePoint.now();
                        }
                        dialog.setDateTime(sunrise);
                     }

                     @Override
                     void onClosed(DateTimePickerDialog dialog, boolean confirmed) {
                        if (!confirmed) {
                           return;
                        }
                        TimePoint sunrise = dialog.getDateTime();
                        weather.setSunriseTime(sunrise);
                        if (listener10 != null) {
                           listener10.onWeatherChanged(weather);
                        }
                        TableView.reloadRow(settingsList, section, row);
                     }
                  });
                  dialog.show();
                  break;
               }
               case 7: // weather sunset
               {
                  Context context = getContext();
                  if (context == null) {
                     break;
                  }
                  // Same time zone fallback as for sunrise, and it is also kept even when the
                  // picker is cancelled.
                  TimeZone timeZone = weather.getTimeZone();
                  if (timeZone == null) {
                     timeZone = TimeZone.getDefault();
                     weather.setTimeZone(timeZone);
                  }
                  DateTimePickerDialog dialog = new DateTimePickerDialog(context);
                  dialog.setTitle(AppUtils.localize("WeatherSunset"));
                  dialog.setTimeZone(timeZone);
                  dialog.setCallback(new DateTimePickerDialog.DateTimeCallback() {
                     @Override
                     void onBeforeShow(DateTimePickerDialog dialog) {
                        TimePoint sunset = weather.getSunsetTime();
                        if (sunset == null) {
                           sunset = TimePoint.now();
                        }
                        dialog.setDateTime(sunset);
                     }

                     @Override
                     void onClosed(DateTimePickerDialog dialog, boolean confirmed) {
                        if (!confirmed) {
                           return;
                        }
                        TimePoint sunset = dialog.getDateTime();
                        weather.setSunsetTime(sunset);
                        if (listener10 != null) {
                           listener10.onWeatherChanged(weather);
                        }
                        TableView.reloadRow(settingsList, section, row);
                     }
                  });
                  dialog.show();
                  break;
               }
               case 8: // weather sky
               {
                  Context context = getContext();
                  if (context == null) {
                     break;
                  }
                  ChoiceDialog2 dialog = new ChoiceDialog2(context);
                  dialog.setTitle(AppUtils.localize("WeatherSky"));
                  // Item ids 1 and 0 stand for day and night; the choice is compared with 1, and
                  // getSelectedChoice maps the flag back the same way.
                  dialog.addItem(1, AppUtils.localize("WeatherDay"));
                  dialog.addItem(0, AppUtils.localize("WeatherNight"));
                  dialog.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                     @Override
                     void onChoiceSelected(int choice) {
                        weather.setDaytime(choice == 1);
                        if (listener10 != null) {
                           listener10.onWeatherChanged(weather);
                        }
                        TableView.reloadRow(settingsList, section, row);
                     }

                     @Override
                     Integer getSelectedChoice() {
                        return weather.isDaytime() ? 1 : 0;
                     }
                  });
                  dialog.show();
                  break;
               }
               case 9: // add weather
               {
                  Context context = getContext();
                  if (context == null) {
                     break;
                  }
                  // A fetch replaces the whole weather object, so when data already exists the
                  // user has to confirm first; Cancel does nothing.
                  if (weather.isUnset()) {
                     showAddWeatherDialog();
                  } else {
                     AppAlertDialog dialog = new AppAlertDialog(context);
                     dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
                     dialog.setNegativeLabel(AppUtils.localize( "Cancel"));
                     dialog.setPositiveLabel(AppUtils.localize( "OK"));
                     dialog.setListener(new AppAlertDialog.AlertDialogListener() {
                        @Override
                        void onPositive() {
                           showAddWeatherDialog();
                        }
                     });
                     dialog.show();
                  }
                  break;
               }
            }
         }
      });
      // Initial load of every row from the data source.
      TableView.reloadData(settingsList);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // Fills the dialog, with side and bottom margins taken from AppUtils.
      params.setMargins(AppUtils.sideMargin, 0, AppUtils.sideMargin, AppUtils.bottomMargin);
      SafeFrameLayout layout = new SafeFrameLayout(context);
      layout.addView(settingsList, params);
      setView(layout);
      setCancelable(false);
      setPositiveLabel(AppUtils.localize("Done"));
      setListener(new AppAlertDialog.AlertDialogListener() {
         @Override
         void onPositive() {
            // Reports the weather object current at that moment, which can be one received from an
            // observation rather than the one passed to setWeather.
            if (listener10 != null) {
               listener10.onWeatherDone(weather);
            }
         }
      });
      super.show();
   }

   /**
    * Drops every reference and releases what the dialog owns. It closes the progress dialog,
    * unsubscribes the notification listener so no further results arrive, and releases the table
    * before the base class clears its own state. A later show would find settingsItems null.
    */
   @Override
   void clearState() {
      listener10 = null;
      weather = null;
      settingsItems = null;
      conditionLabels = null;
      windDirectionLabels = null;
      conditionNames = null;
      windDirectionNames = null;
      if (addDialog != null) {
         addDialog.safeRelease();
         addDialog = null;
      }
      if (observationListener != null) {
         NotificationCenter.unsubscribeAll(observationListener);
         observationListener = null;
      }
      if (settingsList != null) {
         settingsList.release();
         settingsList = null;
      }
      super.clearState();
   }
}
