/*
 * View-type codes that items report and the adapter uses to pick a row layout.
 */
package com.elvefen.settingslibrary;

public class SettingsItemType
{
    public static final int TYPE_GROUP_HEADER = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_SWITCH = 3;
    public static final int TYPE_COMMENT = 4;
}
