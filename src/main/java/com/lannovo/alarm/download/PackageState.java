/*
 * Lifecycle values, stored by name in the packages table's state column.
 */
package com.lannovo.alarm.download;

/**
 * State of a downloaded package (a ring or an emoji pack); INSTALL_WAIT means the file is ready.
 */
public enum PackageState {
    UNKNOW, INSTALL_DOWNLOADING, INSTALL_DOWNLOADING_PAUSED, INSTALL_DOWNLOAD_FAILED, INSTALL_WAIT
}
