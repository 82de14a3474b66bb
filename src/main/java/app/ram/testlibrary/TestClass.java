/*
 * Writes a fixed error-level entry to Logcat with tag print.
 */
package app.ram.testlibrary;

import android.util.Log;

public class TestClass {

    public static void e(){
        Log.e("print","test");
    }
}
