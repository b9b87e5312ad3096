/*
 * Shows a modal message box over a given UNO window. The constructor looks up the toolkit's
 * message box factory and the parent's window peer once. Each showMessage call then builds and
 * runs a new box from them.
 */
package com.app.ecodms;

import com.sun.star.awt.MessageBoxType;
import com.sun.star.awt.Rectangle;
import com.sun.star.awt.XMessageBox;
import com.sun.star.awt.XMessageBoxFactory;
import com.sun.star.awt.XWindow;
import com.sun.star.awt.XWindowPeer;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

public class MessageBox {

    private XWindowPeer aWinPeer;
    private XMessageBoxFactory msgF;

    /**
     * Both references come from queryInterface, which yields null when the object lacks that
     * interface, and showMessage relies on both being set.
     */
    MessageBox(XComponentContext m_xContext, XWindow parent) throws com.sun.star.uno.Exception {
        XMultiComponentFactory xLocalServiceManager = m_xContext
                .getServiceManager();
        Object oToolkit = xLocalServiceManager.createInstanceWithContext(
                "com.sun.star.awt.Toolkit", m_xContext);

        msgF = (XMessageBoxFactory) UnoRuntime.queryInterface(
                XMessageBoxFactory.class, oToolkit);

        aWinPeer = (XWindowPeer) UnoRuntime.queryInterface(XWindowPeer.class,
                parent);

    }

    public void showMessage(String title, String text) {
        Rectangle aRect = new Rectangle();
        int button = 1;
        XMessageBox mb = msgF.createMessageBox(aWinPeer,
                MessageBoxType.MESSAGEBOX, button, title, text);
        // execute blocks until the user closes the box.
        mb.execute();
    }

}
