/*
 * Named states of a speech recognition event, from PREPARE to EXIT.
 */
package com.baidu.duer.dcs.util;

public enum AsrEventStatus {
    PREPARE, READY, BEGIN, PARTIAL, END, FINISH, CANCEL, EXIT
}
