/*
 * Shows a multi-line text box in an OK/Cancel dialog, filled from and saved through a
 * TextInputListener. show() builds the layout, pre-fills the box with the cursor at the end, and
 * takes over the OK button so the listener's checks can keep the dialog open. clearState drops
 * every reference.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

final class TextInputDialog extends AppAlertDialog {
   /**
    * getText supplies the starting text, both checks accept anything by default, and saveText
    * receives the trimmed text plus whether it differs from the start.
    */
   abstract static class TextInputListener {
      abstract String getText();

      boolean canSave(String text) {
         return true;
      }

      boolean isValid(String text) {
         return true;
      }

      abstract void saveText(String text, boolean dataChanged);
   }

   /**
    * 440 dp converted to pixels once, when the class loads.
    */
   private static final int MIN_HEIGHT = AppUtils.dpToPx(440F);

   private EditText editText;

   private InputType inputConfig;

   private TextInputListener listener3;

   private String initialText;

   TextInputDialog(Context context, InputType config) {
      super(context);

      setInputConfig(config);
   }

   /**
    * Surrounding whitespace is trimmed, so text that differs only by it counts as unchanged.
    */
   private String getInputText() {
      return AppUtils.trim(editText.getText().toString());
   }

   private void setInputConfig(InputType config) {
      inputConfig = config;
   }

   void setListener(TextInputListener listener) {
      listener3 = listener;
   }

   @Override
   public void show() {
      Context context = getOwnerContext();
      // Without an owner context nothing is built or shown.
      if (context == null) {
         return;
      }

      LinearLayout layout = new LinearLayout(context);
      layout.setOrientation(LinearLayout.VERTICAL);

      editText = new EditText(context);
      editText.setInputType(inputConfig.getFlags());
      editText.setSingleLine(false);
      editText.setGravity(Gravity.TOP);
      editText.setMinimumHeight(MIN_HEIGHT);

      ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                          ViewGroup.LayoutParams.MATCH_PARENT);
      params.setMargins(AppUtils.sideMargin, 0, AppUtils.sideMargin, AppUtils.bottomMargin);
      layout.addView(editText, params);

      // A null starting text becomes empty, so the cursor can be placed at its length.
      if (listener3 != null) {
         initialText = listener3.getText();
         if (initialText == null) {
            initialText = "";
         }
         editText.setText(initialText);
         editText.setSelection(initialText.length());
      }

      setView(layout);
      setNegativeLabel(AppUtils.localize("Cancel"));
      setPositiveLabel(AppUtils.localize("OK"));

      super.show();

      // Set after super.show(). OK closes the dialog only when there is no listener or both checks
      // pass; otherwise it stays open.
      getPositiveButton().setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            boolean dismiss = true;
            if (listener3 != null) {
               boolean changed = false;
               String newText = getInputText();
               if (listener3.canSave(newText) && listener3.isValid(newText)) {
                  // changed is true when exactly one side is null or the strings differ; e.g.
                  // starting text "Run" and typed " Run " trim to equal strings, so it stays
                  // false.
                  if ((newText != null || initialText != null) &&
                        ((newText == null && initialText != null) ||
                              (newText != null && initialText == null) || newText.compareTo(initialText) != 0)) {
                     changed = true;
                  }
                  listener3.saveText(newText, changed);
               }
               else {
                  dismiss = false;
               }
            }
            if (dismiss) {
               dismiss();
            }
         }
      });

      Window window = getWindow();
      if (window != null) {
         // Keeps the soft keyboard visible while the dialog is up.
         window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      }
   }

   @Override
   void clearState() {
      // References are dropped before the superclass clears its own state.
      inputConfig = null;
      listener3 = null;
      editText = null;
      initialText = null;

      super.clearState();
   }
}
