// Stand-in for the Adobe Reader PDF library's document view manager (com.adobe.reader), which is
// not available. Callers only pass it to ARViewer.trimCache (always null here), so it has no
// members.
package com.adobe.reader;

public class ARDocViewManager {
}
