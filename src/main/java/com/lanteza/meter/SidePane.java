/*
 * Base for a side pane whose lifecycle hooks do nothing, with no view and back handling off by
 * default; setOwner records its Owner.
 */
package com.lanteza.meter;

import android.view.View;

abstract class SidePane {
   private SidePane.Owner owner;

   View createView() {
      return null;
   }

   void onDestroy() {
   }

   void onHide() {
   }

   void onPause() {
   }

   void onResume() {
   }

   void onShow() {
   }

   void setOwner(SidePane.Owner owner) {
      this.owner = owner;
   }

   boolean isBackEnabled() {
      return false;
   }

   abstract static class Owner {
   }
}
