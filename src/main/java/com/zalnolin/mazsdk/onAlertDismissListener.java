/*
 * Told how an alert was closed: true for OK, false for Cancel.
 */
package com.zalnolin.mazsdk;

public interface onAlertDismissListener {
    void onAlertDismiss(boolean confirmed);
}
