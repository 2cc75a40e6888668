package app.display;

/**
 * The flag values used as button ids, listed right, left, down, up, center, none.
 */
public class DisplayConstants {

   public static final int[] flagValues; 

     static {
       flagValues = new int[]{2, 1, 8, 4, 16, 0};
    }
   
}
