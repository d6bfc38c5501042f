/*
 * Stand-in for the platform reader library's note list item: a small working replacement written
 * from its callers, which only name the type (this reader keeps no notes).
 */
package com.bn.nook.reader.commonui;

public class CNPNotesItemData {
}
