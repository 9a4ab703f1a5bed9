/*
 * Reports the device screen size in pixels and the app's package name, both taken from the running
 * activity in LoaderActivity.m_Activity. Width and height come from one helper that starts from
 * DisplayMetrics and then overwrites the values with raw or real display sizes when the platform
 * offers those methods.
 */
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import com.ideaworks3d.marmalade.LoaderActivity;

class mpAndroidFunc
{
   public int mpAndroidFuncGetScreenWidth()
   {
      // Each call queries the display again, so width and height come from separate queries.
      return getScreenDimensions()[0];
   }
   
   public int mpAndroidFuncGetScreenHeight()
   {
      return getScreenDimensions()[1];
   }
   public String mpAndroidFuncGetPackageName()
   {
     return LoaderActivity.m_Activity.getPackageName();
   }
   
   /**
    * Returns the screen dimensions.
    * @return first element of array gets width, second height
    */
   private static int[] getScreenDimensions() {
       // first, get from DisplayMetrics as a default
       Display display = LoaderActivity.m_Activity.getWindowManager().getDefaultDisplay();
       DisplayMetrics dm = new DisplayMetrics();
       display.getMetrics(dm);
       int[] dimensions = new int[]{dm.widthPixels, dm.heightPixels};
       
       // now try to get real dimensions if possible.
       try {
           // Looked up by reflection so the code runs even where the method is absent; any failure
           // leaves the earlier values in place.
           java.lang.reflect.Method mGetRawW = Display.class.getMethod("getRawWidth");
           dimensions[0] = (Integer) mGetRawW.invoke(display);
           java.lang.reflect.Method mGetRawH = Display.class.getMethod("getRawHeight");
           dimensions[1] = (Integer) mGetRawH.invoke(display);
       }
       catch (Exception e) {}
       
        // Runs after the raw-size attempt, so when both succeed the getRealSize values win.
        try {
            java.lang.reflect.Method mGetRealSize = Display.class.getMethod("getRealSize", Point.class);
            Point size = new Point();
            mGetRealSize.invoke(display, size);
            dimensions[0] = size.x;
            dimensions[1] = size.y;
        } catch (Exception ignored) {
        }
       
       return dimensions;
   }

	
}
