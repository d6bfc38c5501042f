/*
 * Builds the JavaScript call that hands the reader settings to the page's Helper.onLoadComplete
 * once it has loaded. The scroll position, a publisher-settings flag and four style strings go in
 * as arguments. Each style string is looked up in a Constants table using a 1-based setting index.
 */
package com.bn.nook.drpcommon.utils.html;

import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.ISettings;

/**
 * Builds the js call that applies the reader settings once the page is loaded
 */
public class JSHelper {
    
    /**
     * Setting values are 1-based, so 1 selects element 0; a value of 0 or above the table length
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String getBackgroundColor(ISettings settings) {
        return Constants.BACKGROUND_COLOR[settings.getBackgroundColor()-1];
    }

    private static String getTextColor(ISettings settings) {
        return Constants.TEXT_COLOR[settings.getTextColor()-1];
    }

    private static String getLineHeight(ISettings settings) {
        return Constants.LINE_HEIGHT[settings.getLineHeight()-1];
        
    }

    private static String getMargin(ISettings settings) {
        // Wraps around when the selection exceeds the available margins
        return Constants.MARGIN[(settings.getMargin() - 1) % Constants.MARGIN.length];
    }

    public static String usePublisherSettings(ISettings settings) {
        // The result goes into the call as a quoted string argument, either 'use' or ''.
        return settings.isPublisherSettings() ? "use" : "";
    }

    public static String getOnLoadCompleteScript(ISettings settings, int scrollY) {
        // Any negative scrollY becomes -1. Example: scrollY 250 with publisher settings on gives
        // Helper.onLoadComplete(250,'use','<bg>','<text>','<line>','<margin>'); the table values
        // go inside the single quotes exactly as stored.
        return "Helper.onLoadComplete("
                        + (scrollY >= 0 ? scrollY : "-1")
                        + ",'"
                        + usePublisherSettings(settings)
                        + "'"

                        + ",'"
                        + getBackgroundColor(settings)
                        + "'"
                        + ",'"
                        + getTextColor(settings)
                        + "'"
                        + ",'"
                        + getLineHeight(settings)
                        + "'"
                        + ",'"
                        + getMargin(settings)
                        + "'"
                        +");";

    }
}
