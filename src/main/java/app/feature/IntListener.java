package app.feature;

public interface IntListener
{
   /**
    * Called with each new integer value.
    */
   void onInt(int value);
}
