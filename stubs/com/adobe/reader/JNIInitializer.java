// Stand-in for the loader of the Adobe Reader native library (libAdobeReader.so), which is not
// available. The stand-in renderer (PageView) is plain Java, so there is nothing to load.
package com.adobe.reader;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

public class JNIInitializer {

    private static boolean _initialized = false;

    /**
     * @param libPath where the native library would be; the stand-in needs none
     * @return whether the PDF library can be used, which for the stand-in is always so
     */
    public static synchronized boolean ensureInit(String libPath) {
        if (!_initialized) {
            DpsLog.i(DpsLogCategory.PDF, "JNIInitializer: using the Java stand-in renderer instead of %s", libPath);
            _initialized = true;
        }
        return _initialized;
    }
}
