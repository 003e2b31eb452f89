/*
 * Stand-in for the Live View (com.gs.live.api), which watches expressions on a debugged target
 * that isn't here. It shows the expression it was sent.
 */
package com.gs.live.api;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class LiveViewSender {

    public static void sendToLive(Shell shell, String expression) {
        MessageDialog.openInformation(shell, "Live View", "Expression sent to Live View:\n" + expression);
    }
}
