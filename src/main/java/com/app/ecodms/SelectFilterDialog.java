/*
 * Builds and runs a modal LibreOffice dialog entirely from UNO models. Each run creates a dialog
 * model, fills a list box model with the given format names, adds OK and Cancel button models,
 * binds the model to a new dialog control with a toolkit peer, waits in execute and then disposes
 * the dialog. A caller constructs it with a component context and the names, calls
 * trigger("execute"), and afterwards reads getSelectedFilter. The only state kept across these
 * calls is selectedFilter, which is set only by an OK press with an entry selected.
 */
package com.app.ecodms;

import com.sun.star.awt.PushButtonType;
import com.sun.star.awt.XControl;
import com.sun.star.awt.XControlContainer;
import com.sun.star.awt.XControlModel;
import com.sun.star.awt.XDialog;
import com.sun.star.awt.XListBox;
import com.sun.star.awt.XToolkit;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameContainer;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.util.List;

/**
 * A modal dialog with a list of the export formats and OK and Cancel buttons.
 */
public class SelectFilterDialog {

    /**
     * Supplies the service manager that creates the dialog, its control and the toolkit on each
     * run.
     */
    private XComponentContext m_xContext;
    /**
     * Its order is the order of the list entries, and the selected entry's text is returned as it
     * stands.
     */
    private List<String> filterList;
    private String selectedFilter = null;

    SelectFilterDialog(XComponentContext m_xContext, List<String> filterList) {
        this.m_xContext = m_xContext;
        this.filterList = filterList;
    }

    /**
     * "execute" shows the dialog and returns after the user closes it.
     */
    public void trigger(String sEvent) {
        // Any other event string does nothing. A UNO exception during the run is only printed, so
        // the caller sees no new selection.
        if (sEvent.compareTo("execute") == 0) {
            try {
                execute();
            } catch (com.sun.star.uno.Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The text of the entry selected when OK was pressed; null after Cancel or with nothing
     * selected.
     */
    public String getSelectedFilter() {
        return selectedFilter;
    }

    private void execute() throws com.sun.star.uno.Exception {
        XMultiComponentFactory xLocalServiceManager = m_xContext.getServiceManager();
        Object dialogModel = xLocalServiceManager.createInstanceWithContext(
                "com.sun.star.awt.UnoControlDialogModel", m_xContext);
        // The child sizes below fit inside this 200 by 140 box. The list spans x 5 to 195 and y 5
        // to 115, and the buttons sit at y 120 to 134, with OK from 90 to 140 and Cancel from 145
        // to 195, so Cancel's right edge lines up with the list's.
        setProperties(dialogModel, 100, 100, 200, 140);
        XPropertySet xDialogProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                dialogModel);
        xDialogProps.setPropertyValue("Title", "Select a format");

        XMultiServiceFactory xModelFactory = (XMultiServiceFactory) UnoRuntime.queryInterface(
                XMultiServiceFactory.class, dialogModel);
        XNameContainer xModels = (XNameContainer) UnoRuntime.queryInterface(XNameContainer.class,
                dialogModel);

        Object listModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlListBoxModel");
        setProperties(listModel, 5, 5, 190, 110);
        XPropertySet xListProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                listModel);
        // The list shows the names in the order filterList holds them.
        xListProps.setPropertyValue("StringItemList", filterList.toArray(new String[0]));
        // The name FilterList is how the list box control is found again after the peer exists, so
        // it must match the getControl lookup below.
        xModels.insertByName("FilterList", listModel);

        // Each button's label also serves as its model name. The OK and Cancel push button types
        // end the modal execute on their own, so no action listeners are needed.
        insertButton(xModelFactory, xModels, "OK", 90, PushButtonType.OK_value);
        insertButton(xModelFactory, xModels, "Cancel", 145, PushButtonType.CANCEL_value);

        Object dialog = xLocalServiceManager.createInstanceWithContext(
                "com.sun.star.awt.UnoControlDialog", m_xContext);
        XControl xControl = (XControl) UnoRuntime.queryInterface(XControl.class, dialog);
        // The model is set before createPeer because the peer is built from the controls that the
        // model holds.
        xControl.setModel((XControlModel) UnoRuntime.queryInterface(XControlModel.class,
                dialogModel));
        Object oToolkit = xLocalServiceManager.createInstanceWithContext(
                "com.sun.star.awt.Toolkit", m_xContext);
        // A null parent gives the dialog its own top-level window. Without a peer there is nothing
        // to execute and no controls to look up.
        xControl.createPeer((XToolkit) UnoRuntime.queryInterface(XToolkit.class, oToolkit), null);

        XControlContainer xControls = (XControlContainer) UnoRuntime.queryInterface(
                XControlContainer.class, dialog);
        XListBox xListBox = (XListBox) UnoRuntime.queryInterface(XListBox.class,
                xControls.getControl("FilterList"));
        XDialog xDialog = (XDialog) UnoRuntime.queryInterface(XDialog.class, dialog);
        // execute returns 1 for OK and 0 for Cancel or closing the window.
        if (xDialog.execute() == 1 && xListBox.getSelectedItemPos() >= 0) {
            // Reached only for OK with an entry selected. A position of -1 means nothing is
            // selected, and then selectedFilter keeps its value.
            selectedFilter = xListBox.getSelectedItem();
        }
        ((XComponent) UnoRuntime.queryInterface(XComponent.class, dialog)).dispose();
    }

    private void insertButton(XMultiServiceFactory xModelFactory, XNameContainer xModels, String label,
            int x, int type) throws com.sun.star.uno.Exception {
        Object buttonModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlButtonModel");
        // All buttons share y 120 and a 50 by 14 size; only x differs.
        setProperties(buttonModel, x, 120, 50, 14);
        XPropertySet xButtonProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                buttonModel);
        xButtonProps.setPropertyValue("Label", label);
        // The property is a UNO short, so the int constant is narrowed before it is set.
        xButtonProps.setPropertyValue("PushButtonType", (short) type);
        xModels.insertByName(label, buttonModel);
    }

    private void setProperties(Object model, int x, int y, int width, int height)
            throws com.sun.star.uno.Exception {
        XPropertySet xProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, model);
        // Shared by the dialog, list and button models, which all accept these four properties.
        xProps.setPropertyValue("PositionX", x);
        xProps.setPropertyValue("PositionY", y);
        xProps.setPropertyValue("Width", width);
        xProps.setPropertyValue("Height", height);
    }

}
