/*
 * Takes over the Save commands of an office frame and, for documents linked to a document store,
 * exports a PDF, stores the document and runs an external printcomworker process that returns a
 * document id. Building an instance registers a global OnLoad listener, whose checkDocument reads
 * an optional sidecar ".info" file next to the stored document and records an ecoDMSFile for the
 * current component in the synchronized components map. queryDispatch claims .uno:Save,
 * .uno:SaveAs and the add-on's own m_Save URL and forwards all others to the slave provider.
 * dispatch then routes Save to doSaveVersion or doSaveAs, or back to the normal command. Every
 * helper asks the desktop for its current component afresh, so results depend on which document is
 * current when each step runs.
 */
package com.app.ecodms;

import com.sun.star.beans.PropertyState;
import com.sun.star.beans.PropertyValue;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XContainerQuery;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XNameAccess;
import com.sun.star.document.EventObject;
import com.sun.star.document.XEventBroadcaster;
import com.sun.star.document.XEventListener;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XDispatchProviderInterception;
import com.sun.star.frame.XDispatchProviderInterceptor;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStatusListener;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lang.XSingleComponentFactory;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.registry.XRegistryKey;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.uno.XInterface;
import com.sun.star.util.URL;
import com.sun.star.util.XRefreshable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * One instance serves as protocol handler, dispatch provider, dispatcher and dispatch interceptor
 * for the single frame passed to initialize, and is registered under the ProtocolHandler service
 * name.
 */
public final class ecoDMSAddon
        extends WeakBase
        implements
        XServiceInfo,
        XDispatchProvider,
        XInitialization,
        XDispatch,
        XDispatchProviderInterceptor {

    /**
     * Set once in the constructor and used for every service lookup (Desktop, DispatchHelper,
     * configuration, filter and type services) and for the dialogs and message boxes.
     */
    private final XComponentContext m_xContext;
    /**
     * Null until initialize runs; its container window is disabled for the duration of a save and
     * serves as parent of every message box.
     */
    private XFrame m_xFrame;
    /**
     * The fully qualified class name, which __getComponentFactory compares against the requested
     * implementation name.
     */
    private static final String m_implementationName = ecoDMSAddon.class.getName();
    private static final String[] m_serviceNames = {
        "com.sun.star.frame.ProtocolHandler"
    };
    private XDispatchProvider xDispatchProviderMaster;
    /**
     * The next provider in the frame's interception chain; unclaimed URLs go to it from
     * queryDispatch, and doNormalCommand runs the original Save and SaveAs through it.
     */
    private XDispatchProvider xDispatchProviderSlave;
    /**
     * Codes returned by getDocumentType; OO_UNKNOWN makes getDocumentClass and getPDFFilter return
     * null.
     */
    private static final int OO_WRITER = 1;
    private static final int OO_CALC = 2;
    private static final int OO_PRES = 3;
    private static final int OO_UNKNOWN = -1;
    private static final int OS_UNKNOWN = -1;
    private static final int OS_LINUX = 1;
    private static final int OS_WINDOWS = 2;
    private static final int OS_MAC = 3;
    /**
     * Written only by startup and read in doDMSSave to pick the worker path and arguments.
     */
    private int currentOS;
    // Map to relate Components to their ecoDMSFiles
    private Map<XComponent, ecoDMSFile> components = Collections.synchronizedMap(new HashMap<XComponent, ecoDMSFile>());

    /**
     * Creates the global event broadcaster and registers an anonymous listener that reacts to
     * "OnLoad" only and ignores every other event name. If the broadcaster cannot be created the
     * error is printed and logged, and no listener exists; documents are then checked lazily when
     * Save is dispatched.
     */
    void initListener() {

        try {
            System.out.println("INIT LISTENER");
            Object xGlobalBroadCaster = m_xContext.getServiceManager().createInstanceWithContext("com.sun.star.frame.GlobalEventBroadcaster", m_xContext);
            XEventBroadcaster xEventBroad = (XEventBroadcaster) UnoRuntime.queryInterface(XEventBroadcaster.class, xGlobalBroadCaster);
            xEventBroad.addEventListener(new XEventListener() {

                public void notifyEvent(EventObject oEvent) {
                    // compareTo returning 0 means the event name equals "OnLoad" exactly, case
                    // included.
                    if (oEvent.EventName.compareTo("OnLoad") == 0) {
                        // checkDocument inspects the desktop's current component, not the event's
                        // source, so it records the document that is current when the event
                        // arrives.
                        checkDocument();
                    }
                }

                public void disposing(com.sun.star.lang.EventObject event) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });
        } catch (com.sun.star.uno.Exception ex) {
            System.out.println("INIT LISTENER" + ex.getMessage());
            Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Builds an ecoDMSFile for the current component and stores it in the components map. It
     * returns with the map unchanged when there is no current component, the component is not
     * storable, or it has no location yet, as with a new unsaved document. Otherwise the file
     * starts with the document's read-only flag; if "<path>.info" exists, it is marked
     * DMS-controlled, gets its doc id from the info file and may be forced read-only.
     */
    void checkDocument() {
        try {
            System.out.println("CHECK DOCUMENT");
            XInterface xInterface = null;
            XDesktop xDesktop = null;
            XMultiComponentFactory xLocalServiceManager = m_xContext.getServiceManager();
            xInterface = (XInterface) xLocalServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop", m_xContext);
            xDesktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class, xInterface);

            // Seek for current Component
            XComponent aCurrentComponent = xDesktop.getCurrentComponent();
            if (aCurrentComponent == null) {
                return;
            }
            XStorable xStoreable = (XStorable) UnoRuntime.queryInterface(XStorable.class, aCurrentComponent);
            // getLocation is checked for null before hasLocation, and either condition ends the
            // method, so only documents stored at a location get an entry.
            if (xStoreable == null || xStoreable.getLocation() == null || xStoreable.hasLocation() == false) {
                return;
            }
            ecoDMSFile dmsFile = new ecoDMSFile(new URI(xStoreable.getLocation()).toURL());

            dmsFile.setReadOnly(xStoreable.isReadonly());

            String path = new URI(xStoreable.getLocation()).getPath() + ".info";

            File infoFile = new File(path);
            if (infoFile.exists() == true) {
                // Only the first line of the info file is read, and it is treated as Base64 text
                // decoded to UTF-8.
                BufferedReader reader = new BufferedReader(new FileReader(infoFile));
                String line = reader.readLine();
                reader.close();
                byte infoRaw[] = Base64Coder.decode(line);
                String info = new String(infoRaw, Charset.forName("UTF-8"));
                System.out.println(info);
                // Fields of the info file are separated by U+FEFF
                char split[] = new char[1];
                split[0] = 0xFEFF;
                // Fields are indexed from zero: index 1 is the doc id and index 3 is the read-only
                // flag. For fields "a", "42", "b", "1" the id is 42 and the file becomes
                // read-only. A line with fewer than four fields throws
                // ArrayIndexOutOfBoundsException, which the final catch logs before the map is
                // updated.
                String[] infos = info.split(new String(split));
                dmsFile.setDocId(infos[1]);
                // Only the exact string "1" forces read-only; any other value keeps the flag taken
                // from the storable.
                if (infos[3].compareTo("1") == 0) {
                    dmsFile.setReadOnly(true);
                }
                dmsFile.setDMSControlled(true);
                System.out.println("SET DMS CONTROLLED");
            }

            // Removing and then putting leaves exactly one entry for this component, replacing any
            // ecoDMSFile recorded earlier.
            components.remove(aCurrentComponent);
            components.put(aCurrentComponent, dmsFile);
        } catch (URISyntaxException ex) {
            Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
        } catch (com.sun.star.uno.Exception ex) {
            Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     *
     * Detect the current OS and register the event listener.
     */
    private void startup() {
        // Matching is by lowercase prefix. Any other OS leaves currentOS at OS_UNKNOWN, and a
        // later DMS save then reports that the worker cannot be started.
        String osname = System.getProperty("os.name").toLowerCase();

        // Any OS name that matches none of the prefixes below keeps this value.
        currentOS = OS_UNKNOWN;
        try {
            if (osname.startsWith("windows")) {
                currentOS = OS_WINDOWS;
            } else if (osname.startsWith("linux")) {
                currentOS = OS_LINUX;
            } else if (osname.startsWith("mac")) {
                currentOS = OS_MAC;
            }
            // Runs inside the try, so a failure while registering the listener is printed and the
            // constructor still completes.
            initListener();
        } catch (Exception e) {
            System.out.println("ERROR STARTUP: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called by the UNO component factory with the component context. startup runs immediately, so
     * each instance that is created registers its own global OnLoad listener.
     */
    public ecoDMSAddon(XComponentContext context) {
        System.out.println("NEW ADDON1");
        m_xContext = context;
        System.out.println("STARTUP");
        startup();
        System.out.println("STARTUP END");
    }


    /**
     * Returns null for any other implementation name, telling the loader that this class does not
     * provide it.
     */
    public static XSingleComponentFactory __getComponentFactory(String sImplementationName) {
        XSingleComponentFactory xFactory = null;
        if (sImplementationName.equals(m_implementationName)) {

            xFactory = Factory.createComponentFactory(ecoDMSAddon.class, m_serviceNames);
        }
        return xFactory;
    }

    /**
     * Writes the implementation name and its single service name into the given registry key.
     */
    public static boolean __writeRegistryServiceInfo(XRegistryKey xRegistryKey) {
        return Factory.writeRegistryServiceInfo(m_implementationName, m_serviceNames, xRegistryKey);
    }

    public String getImplementationName() {
        return m_implementationName;
    }

    /**
     * Linear, case-sensitive comparison against the one supported service name.
     */
    public boolean supportsService(String sService) {
        int len = m_serviceNames.length;

        for (int i = 0; i < len; i++) {
            if (sService.equals(m_serviceNames[i])) {
                return true;
            }
        }
        return false;
    }

    public String[] getSupportedServiceNames() {
        return m_serviceNames;
    }

    /**
     * Detect command to catch
     * @param aURL
     * @param sTargetFrameName
     * @param iSearchFlags
     * @return
     */
    public XDispatch queryDispatch(URL aURL, String sTargetFrameName, int iSearchFlags) {
        // Matching is by exact string: Save and SaveAs by the complete URL, and the add-on command
        // only when both protocol and path match. Claimed URLs return this object, so the frame
        // later calls dispatch here.
        if (aURL.Complete.compareTo(".uno:Save") == 0) {
            return this;
        }
        if (aURL.Complete.compareTo(".uno:SaveAs") == 0) {
            return this;
        }
        if ((aURL.Protocol.compareTo("com.app.ecodms.ecodmsaddon:") == 0) && (aURL.Path.compareTo("m_Save") == 0)) {
            return this;
        }

        // Unclaimed URLs pass down the chain; before the frame supplies a slave provider the
        // result is null, meaning nothing handles the URL.
        if (xDispatchProviderSlave != null) {
            return xDispatchProviderSlave.queryDispatch(aURL, sTargetFrameName, iSearchFlags);
        }
        return null;
    }

    /**
     * Answers each descriptor through queryDispatch, keeping order, so the result has one entry
     * per descriptor, null where nothing handles it; an empty input gives an empty array.
     */
    public XDispatch[] queryDispatches(DispatchDescriptor[] seqDescriptors) {
        int nCount = seqDescriptors.length;
        XDispatch[] seqDispatcher = new XDispatch[seqDescriptors.length];

        for (int i = 0; i < nCount; ++i) {
            seqDispatcher[i] = queryDispatch(seqDescriptors[i].FeatureURL,
                    seqDescriptors[i].FrameName,
                    seqDescriptors[i].SearchFlags);
        }
        return seqDispatcher;
    }

    /**
     *
     * Initialize addon
     * @param object
     * @throws com.sun.star.uno.Exception
     */
    public void initialize(Object[] object) throws com.sun.star.uno.Exception {
        // The frame arrives as the first initialization argument. Registering as interceptor puts
        // this object in front of the frame's dispatch chain, and the frame then supplies the
        // master and slave providers through the setters at the end of the class.
        if (object.length > 0) {
            m_xFrame = (XFrame) UnoRuntime.queryInterface(XFrame.class, object[0]);
        }
        XDispatchProviderInterception xDspatchProvInterception = (XDispatchProviderInterception) UnoRuntime.queryInterface(XDispatchProviderInterception.class, m_xFrame);
        xDspatchProvInterception.registerDispatchProviderInterceptor(this);
    }

    /**
     *
     * Execute a known command.
     * @param aURL    URL possible containing command
     * @param aArguments possible containing arguments
     * @param command   command
     */
    private void doNormalCommand(URL aURL, PropertyValue[] aArguments, String command) {
        // Runs the given command through the slave provider with the original arguments, target
        // "_self" and no search flags. Because it goes to the slave and not to the frame, the
        // command does not come back through queryDispatch, so the plain Save or SaveAs does not
        // loop into this object again.
        XMultiComponentFactory xLocalServiceManager = m_xContext.getServiceManager();
        try {
            Object dispatchHelperObject = xLocalServiceManager.createInstanceWithContext("com.sun.star.frame.DispatchHelper", m_xContext);
            XDispatchHelper xDispatchHelper = (XDispatchHelper) UnoRuntime.queryInterface(XDispatchHelper.class, dispatchHelperObject);
            xDispatchHelper.executeDispatch(xDispatchProviderSlave, command, "_self", 0, aArguments);
        } catch (com.sun.star.uno.Exception ex) {
            Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Scans the model's media descriptor for "FilterName" and returns its value; it returns null
     * when the descriptor has no such entry.
     */
    private String getCurrentFilter(XComponent xcomponent) {

        XModel xmodel = (XModel) UnoRuntime.queryInterface(XModel.class, xcomponent);
        PropertyValue[] values = xmodel.getArgs();
        for (int i = 0; i < values.length; i++) {

            if (values[i].Name.compareTo("FilterName") == 0) {
                return (String) values[i].Value;
            }
        }
        return null;
    }
    /**
     * 
     * @return class of document.
     */
    private String getDocumentClass() {

        // Maps the current document type to its document service name, which is used as module
        // name in filter queries and as key in the Factories configuration node.
        switch (getDocumentType()) {
            case OO_WRITER:
                return "com.sun.star.text.TextDocument";
            case OO_CALC:
                return "com.sun.star.sheet.SpreadsheetDocument";
            case OO_PRES:
                return "com.sun.star.presentation.PresentationDocument";
            default:
                return null;
        }
    }

    /**
     * 
     * @return document type
     */
    private int getDocumentType() {
        // Asks a fresh Desktop for the current component and tests its services in the order text,
        // spreadsheet, presentation, returning the first that matches. A UNO exception while
        // creating the desktop is logged and gives OO_UNKNOWN, as does a document of any other
        // kind.
        try {
            XInterface xInterface = null;
            XDesktop xDesktop = null;
            XMultiComponentFactory xLocalServiceManager = m_xContext.getServiceManager();
            xInterface = (XInterface) xLocalServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop", m_xContext);
            xDesktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class, xInterface);

            XComponent aCurrentComponent = xDesktop.getCurrentComponent();
            XServiceInfo xServiceInfo = (XServiceInfo) UnoRuntime.queryInterface(XServiceInfo.class, aCurrentComponent);
            if (xServiceInfo.supportsService("com.sun.star.text.TextDocument")) {
                System.out.println("WRITER");
                return OO_WRITER;
            } else if (xServiceInfo.supportsService("com.sun.star.sheet.SpreadsheetDocument")) {
                System.out.println("CALC");
                return OO_CALC;
            } else if (xServiceInfo.supportsService("com.sun.star.presentation.PresentationDocument")) {
                System.out.println("PRES");
                return OO_PRES;
            } else {

                System.out.println("UNKNOWN");
                return OO_UNKNOWN;
            }
        } catch (com.sun.star.uno.Exception ex) {
            Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
            return OO_UNKNOWN;
        }
    }

    /**
     * 
     * @return PDF filter name
     */
    private String getPDFFilter() {
        // Chooses the PDF export filter by document type; an unknown type gives null, which then
        // becomes the FilterName of the PDF export.
        switch (getDocumentType()) {
            case OO_WRITER:
                return "writer_pdf_Export";
            case OO_CALC:
                return "calc_pdf_Export";
            case OO_PRES:
                return "impress_pdf_Export";
            default:
                return null;
        }
    }

    /**
     * For Save, an unrecorded document is checked once on the spot, which covers documents opened
     * before the listener existed. A DMS-controlled read-only document goes to doSaveAs, a
     * controlled writable one to doSaveVersion, and anything else is saved normally. For example,
     * a document whose info file has "1" in its fourth field takes the doSaveAs path.
     */
    public void dispatch(URL aURL, PropertyValue[] aArguments) {
        System.out.println("DISPATCH:" + aURL.Complete);
        if (aURL.Complete.compareTo(".uno:Save") == 0) {
            ecoDMSFile dmsFile = getCurrentDMSFile();
            if (dmsFile == null) {
                checkDocument();
                dmsFile = getCurrentDMSFile();
            }
            // Documents without a recorded entry after the check, such as new unsaved ones, fall
            // through to the normal save.
            if (dmsFile != null && dmsFile.isDMSControlled() == true) {
                if (dmsFile.isReadOnly() == true) {
                    doSaveAs(aURL, aArguments);
                } else {
                    doSaveVersion(aURL, aArguments);
                }
            } else {
                doNormalCommand(aURL, aArguments, ".uno:Save");
            }
        }

        if (aURL.Complete.compareTo(".uno:SaveAs") == 0) {
            // SaveAs is claimed only to be passed on unchanged through the slave provider.
            doNormalCommand(aURL, aArguments, ".uno:SaveAs");
        }

        // The add-on's own command always takes the DMS path through doSaveAs, whether or not the
        // document is controlled.
        if ((aURL.Protocol.compareTo("com.app.ecodms.ecodmsaddon:") == 0) && (aURL.Path.compareTo("m_Save") == 0)) {
            doSaveAs(aURL, aArguments);
            return;
        }
    }
    /**
     * 
     * @return FileExtension object
     */
    public FileExtension getDefaultFilter() {
        // Reads ooSetupFactoryDefaultFilter for the current document's service from the Factories
        // configuration node and returns the FileExtension from getFilterNames whose filter equals
        // it. With no configured default, or no entry matching it, the first list entry is
        // returned. An empty list makes get(0) throw IndexOutOfBoundsException, which this method
        // does not catch; UNO exceptions are logged and give null.
        try {
            List<String> filterList = new ArrayList<String>();
            List<FileExtension> typeList = new ArrayList<FileExtension>();
            String defaultFilter = null;
           
            XMultiComponentFactory xLocalServiceManager = m_xContext.getServiceManager();
            Object oCP = xLocalServiceManager.createInstanceWithContext("com.sun.star.configuration.ConfigurationProvider", m_xContext);
            XMultiServiceFactory xConfigProvider = (XMultiServiceFactory) UnoRuntime.queryInterface(XMultiServiceFactory.class, oCP);
            PropertyValue[] aProps = new PropertyValue[1];
            // The nodepath argument selects the configuration subtree that ConfigurationAccess
            // reads.
            aProps[0] = new PropertyValue("nodepath", 0, "/org.openoffice.Setup/Office/Factories", PropertyState.DEFAULT_VALUE);
            Object oCA = xConfigProvider.createInstanceWithArguments("com.sun.star.configuration.ConfigurationAccess", aProps);
            XNameAccess xConfig = (XNameAccess) UnoRuntime.queryInterface(XNameAccess.class, oCA);
            // getDocumentClass is evaluated twice, each time querying the current component again.
            if (xConfig.hasByName(getDocumentClass()) == true) {
                Object oTF = xConfig.getByName(getDocumentClass());
                XNameAccess xConfig2 = (XNameAccess) UnoRuntime.queryInterface(XNameAccess.class, oTF);
                defaultFilter = xConfig2.getByName("ooSetupFactoryDefaultFilter").toString();
            }
            getFilterNames(filterList, typeList);
            if (defaultFilter == null) {
                return typeList.get(0);
            }
            for (int i = 0; i < typeList.size(); i++) {
                if (typeList.get(i).getFilter().equals(defaultFilter)) {
                    System.out.println("Found Filter" + typeList.get(i).getFilter());
                    return typeList.get(i);
                }
            }
            return typeList.get(0);
        } catch (com.sun.star.uno.Exception ex) {
            Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     *
     * @param filterList List<String> where the filter names should put in.
     * @param typeList List<FileExtension> where the filter objects should be put in.
     */
    public void getFilterNames(List<String> filterList, List<FileExtension> typeList) {
        // Queries the filter factory for the current module's sorted filter list and, for each
        // filter, looks up its type in TypeDetection to collect UIName, the first of its
        // Extensions and PreferredFilter. Only types that provide all three are added, and then to
        // both lists at once, so index i of filterList always describes index i of typeList;
        // doDMSSave relies on this through indexOf. For UIName "Text Document" and extension "odt"
        // the list string is "Text Document (*.odt)".
        try {
            XMultiComponentFactory xLocalServiceManager = m_xContext.getServiceManager();
            Object filterFactory = xLocalServiceManager.createInstanceWithContext("com.sun.star.document.FilterFactory", m_xContext);
            Object typeDetection = xLocalServiceManager.createInstanceWithContext("com.sun.star.document.TypeDetection", m_xContext);
            XNameAccess xTypeNames = (XNameAccess) UnoRuntime.queryInterface(XNameAccess.class, typeDetection);

            XContainerQuery xQuery = (XContainerQuery) UnoRuntime.queryInterface(XContainerQuery.class, filterFactory);
            // The iflags and eflags values are passed to the filter query exactly as given.
            XEnumeration xEnum = xQuery.createSubSetEnumerationByQuery("getSortedFilterList():module=" + getDocumentClass() + ":iflags=2:eflags=266248");
            while (xEnum.hasMoreElements()) {
                try {
                    Object value = xEnum.nextElement();
                    if (value instanceof PropertyValue[]) {
                        String fullFilter = "";
                        String uiName = "";
                        String extension = "";
                        String filter = "";
                        PropertyValue[] values = (PropertyValue[]) value;
                        for (int i = 0; i < values.length; i++) {
                            if (values[i].Name.compareTo("Type") == 0) {
                                String _type = values[i].Value.toString();
                                PropertyValue[] types = (PropertyValue[]) xTypeNames.getByName(_type);

                                // Counts matched properties and stops scanning once three have
                                // been seen.
                                int foundCounter = 0;
                                for (int y = 0; y < types.length; y++) {
                                    if (types[y].Name.compareTo("UIName") == 0) {
                                        uiName = types[y].Value.toString();
                                        foundCounter++;
                                    } else if (types[y].Name.compareTo("Extensions") == 0) {
                                        String[] extensions = (String[]) types[y].Value;
                                        // Only the first extension of the type is kept.
                                        extension = extensions[0];
                                        foundCounter++;
                                    } else if (types[y].Name.compareTo("PreferredFilter") == 0) {
                                        filter = types[y].Value.toString();
                                        foundCounter++;
                                    }

                                    if (foundCounter >= 3) {
                                        break;
                                    }
                                }
                                if (foundCounter >= 3) {
                                    // The stored filter is the type's PreferredFilter, not the
                                    // name of the enumerated filter itself.
                                    fullFilter = uiName + " (*." + extension + ")";
                                    filterList.add(fullFilter);
                                    FileExtension fileExtension = new FileExtension();
                                    fileExtension.setInternalName(_type);
                                    fileExtension.setExtension(extension);
                                    fileExtension.setName(uiName);
                                    fileExtension.setFilter(filter);
                                    typeList.add(fileExtension);
                                }
                                // Only the first "Type" property of a filter is used.
                                break;
                            }
                        }
                    }
                } catch (NoSuchElementException ex) {
                    System.out.println("NO SUCH ELEMENT!");
                }
            }
        } catch (com.sun.star.uno.Exception ex) {
            Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Taken from dispatch for writable DMS-controlled documents; it passes true to doDMSSave,
     * where doSaveAs passes false.
     */
    private void doSaveVersion(URL aURL, PropertyValue[] aArguments) {
        System.out.println("doSaveVersion");
        doDMSSave(true);
    }

    /**
     *
     * @return the current ecoDMSFile for active document.
     */
    private ecoDMSFile getCurrentDMSFile() {
        // Returns the entry for the desktop's current component, or null when it has none or the
        // desktop cannot be created.
        try {
            XMultiComponentFactory xLocalServiceManager = m_xContext.getServiceManager();
            XInterface xInterface = (XInterface) xLocalServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop", m_xContext);
            XDesktop xDesktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class, xInterface);

            // Seek for current Component
            XComponent aCurrentComponent = xDesktop.getCurrentComponent();
            ecoDMSFile dmsFile = components.get(aCurrentComponent);

            return dmsFile;
        } catch (com.sun.star.uno.Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Add a ecoDMSFile to the current active document.
     * @param dmsFile 
     */
    public void putCurrentDMSFile(ecoDMSFile dmsFile) {
        // Replaces any existing entry for the current component, which later calls of
        // getCurrentDMSFile then return.
        try {
            XMultiComponentFactory xLocalServiceManager = m_xContext.getServiceManager();
            XInterface xInterface = (XInterface) xLocalServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop", m_xContext);
            XDesktop xDesktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class, xInterface);

            // Seek for current Component
            XComponent aCurrentComponent = xDesktop.getCurrentComponent();
            components.put(aCurrentComponent, dmsFile);
        } catch (com.sun.star.uno.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports the current document as PDF, stores the document itself and
     * hands both files to the printcomworker.
     */
    private void doDMSSave(final boolean saveAsVersion) {
	// The whole save runs in a Runnable that a new thread posts to the Swing event thread, so
	// dispatch returns before the save happens. It exports a PDF, stores the document according to
	// its state and filter, then runs printcomworker with both paths and records the doc id it
	// prints.
	System.out.print("DO DMS SAVE");
        Runnable doRun = new Runnable() {

            public void run() {
                ArrayList<String> cmdArray = new ArrayList<String>();
                // The frame window is disabled so the user cannot edit the document during the
                // save; the finally block below enables it again.
                m_xFrame.getContainerWindow().setEnable(false);

                ecoDMSFile dmsFile = getCurrentDMSFile();
                // An unrecorded or uncontrolled document is checked again, so a sidecar info file
                // written since the last check is picked up.
                if (dmsFile == null || dmsFile.isDMSControlled() == false) {
                    checkDocument();
                    dmsFile = getCurrentDMSFile();
                }
                try {
                    String sFilter = null;
                    XInterface xInterface = null;
                    XDesktop xDesktop = null;
                    XMultiComponentFactory xLocalServiceManager = m_xContext.getServiceManager();
                    xInterface = (XInterface) xLocalServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop", m_xContext);
                    xDesktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class, xInterface);

                    // Seek for current Component
                    XComponent aCurrentComponent = xDesktop.getCurrentComponent();
                    // Components that support XRefreshable are refreshed before anything is
                    // stored.
                    XRefreshable refreshable = (XRefreshable) UnoRuntime.queryInterface(XRefreshable.class, aCurrentComponent);
                    if (refreshable != null) {
                        refreshable.refresh();
                    }
                    XStorable xStoreable = (XStorable) UnoRuntime.queryInterface(XStorable.class, aCurrentComponent);

                    sFilter = getPDFFilter();


                    // Generate PDF Document
                    PropertyValue[] lProperties;

                    // FilterName, Overwrite and FilterData form the PDF export descriptor;
                    // Overwrite replaces an existing PDF at the target path.
                    lProperties =
                            new PropertyValue[3];

                    PropertyValue[] filterData;
                    filterData = new PropertyValue[6];


                    lProperties[0] =
                            new PropertyValue();

                    lProperties[0].Name =
                            "FilterName";

                    lProperties[0].Value =
                            sFilter;

                    lProperties[1] =
                            new PropertyValue();

                    lProperties[1].Name =
                            "Overwrite";

                    lProperties[1].Value =
                            true;

                    // The PDF filter options are passed with the values as given; the first four
                    // are marked as direct values.
                    filterData[0] =
                            new PropertyValue();

                    filterData[0].Name =
                            "Quality";

                    filterData[0].Value =
                            100;
                    filterData[0].State = PropertyState.DIRECT_VALUE;

                    filterData[1] =
                            new PropertyValue();

                    filterData[1].Name =
                            "ReduceImageResolution";

                    filterData[1].Value =
                            true;
                    filterData[1].State = PropertyState.DIRECT_VALUE;

                    filterData[2] =
                            new PropertyValue();

                    filterData[2].Name =
                            "MaxImageResolution";

                    filterData[2].Value =
                            300;
                    filterData[2].State = PropertyState.DIRECT_VALUE;

                    filterData[3] =
                            new PropertyValue();

                    filterData[3].Name =
                            "SelectPdfVersion";

                    filterData[3].Value =
                            1;
                    filterData[3].State = PropertyState.DIRECT_VALUE;

                    filterData[4] =
                            new PropertyValue();

                    filterData[4].Name =
                            "Changes";

                    filterData[4].Value =
                            0;

                    filterData[5] =
                            new PropertyValue();

                    filterData[5].Name =
                            "UseTaggedPDF";

                    filterData[5].Value =
                            1;

                    lProperties[2] =
                            new PropertyValue();

                    lProperties[2].Name =
                            "FilterData";

                    lProperties[2].Value =
                            filterData;

                    // storeToURL writes the PDF as a copy, leaving the document's own location
                    // unchanged.
                    xStoreable.storeToURL(dmsFile.getPDFURLAsString(), lProperties);

                    // Store File as original file
                    if (dmsFile.isDMSControlled() == false && xStoreable.hasLocation() == false) {
                        lProperties =
                                new PropertyValue[2];

                        lProperties[0] =
                                new PropertyValue();

                        lProperties[0].Name =
                                "FilterName";

                        lProperties[0].Value =
                                getDefaultFilter().getFilter();

                        lProperties[1] =
                                new PropertyValue();

                        lProperties[1].Name =
                                "Overwrite";

                        lProperties[1].Value =
                                true;

                        xStoreable.storeAsURL(dmsFile.getFileURLasString(), lProperties);
                    } else {

                        // Stored documents keep their format only when their current filter is
                        // among the export filters; otherwise the user must pick a format.
                        boolean filterFound = false;
                        List<String> filterList = new ArrayList<String>();
                        List<FileExtension> typeList = new ArrayList<FileExtension>();
                        String currentFilter = getCurrentFilter(aCurrentComponent);

                        getFilterNames(filterList, typeList);
                        for (int i = 0; i < typeList.size(); i++) {
                            if (typeList.get(i).getFilter().compareTo(currentFilter) == 0) {
                                filterFound = true;
                                break;
                            }
                        }

                        if (filterFound == false) {
                            // The dialog lists the filterList strings, and the choice comes back
                            // as one of those strings.
                            SelectFilterDialog dlg = new SelectFilterDialog(m_xContext, filterList);
                            dlg.trigger("execute");
                            // A cancelled choice shows an error and returns; the finally block
                            // still enables the window again.
                            if (dlg.getSelectedFilter() == null) {
                                MessageBox mbox = new MessageBox(m_xContext, m_xFrame.getContainerWindow());
                                mbox.showMessage("Error", "Cannot save dokument as " + currentFilter + ". No Export filter found!");
                                return;
                            } else {
                                // The parallel lists turn the chosen display string into its
                                // FileExtension, for example "Text Document (*.odt)" into the
                                // entry with extension "odt".
                                int findex = filterList.indexOf(dlg.getSelectedFilter());
                                FileExtension fExt = typeList.get(findex);

                                String oldDocId = dmsFile.getDocId();
                                // A new ecoDMSFile is built for the chosen extension, e.g. ".odt",
                                // and keeps the old doc id and controlled state so the worker
                                // updates the same record.
                                dmsFile = new ecoDMSFile("." + fExt.getExtension());
                                dmsFile.setDocId(oldDocId);
                                dmsFile.setDMSControlled(true);

                                lProperties =
                                        new PropertyValue[2];

                                lProperties[0] =
                                        new PropertyValue();

                                lProperties[0].Name =
                                        "FilterName";

                                lProperties[0].Value =
                                        fExt.getFilter();

                                lProperties[1] =
                                        new PropertyValue();

                                lProperties[1].Name =
                                        "Overwrite";

                                lProperties[1].Value =
                                        true;
                                xStoreable.storeAsURL(dmsFile.getFileURLasString(), lProperties);
                                // Registering the replacement makes the lookup after this block
                                // return it instead of the old file.
                                putCurrentDMSFile(dmsFile);
                            }
                        } else {
                            // Read-only documents are not stored; only their location is copied
                            // into the file object.
                            if (xStoreable.isReadonly() == false) {
                                xStoreable.store();
                            }

                            // Store new location to dmsfile object
                            dmsFile.setFilePath(new java.net.URL(xStoreable.getLocation()));
                        }
                    }
                    // Re-read from the map so the replacement from the filter dialog, if any, is
                    // the file whose paths go to the worker.
                    dmsFile = getCurrentDMSFile();
                    // Setup PATH
                    String cmdPath;
                    // On each platform the worker receives -f with the PDF path, -o with the
                    // document path and -c1, and cmdPath becomes the directory it runs in.
                    if (currentOS == OS_LINUX) {
                        cmdPath = "/opt/ecodms/ecodmsclient/";
                        cmdArray.add("./printcomworker");
                        cmdArray.add("-f");
                        cmdArray.add(dmsFile.getPDFPath());
                        cmdArray.add("-o");
                        cmdArray.add(dmsFile.getFilePath());
                        cmdArray.add("-c1");

                    } else if (currentOS == OS_MAC) {
                        cmdPath = "/Applications/ecoDMS Client.app/Contents/MacOS/";
                        cmdArray.add("./printcomworker");                        
                        cmdArray.add("-f");
                        cmdArray.add(dmsFile.getPDFPath());
                        cmdArray.add("-o");
                        cmdArray.add(dmsFile.getFilePath());
                        cmdArray.add("-c1");
						
                    } else if (currentOS == OS_WINDOWS) {
                        // The install path comes from the registry, first in the native view and
                        // then under WOW6432Node; if both reads fail the user is asked to install
                        // the printer and the save ends.
                        WinRegistry reg = new WinRegistry();
                        try {
                            String tmpPath = reg.readHKLM("SOFTWARE\\applord gmbh\\ecoDMS Printer", "InstallPath");
                            // Surrounding quotes are stripped, so "\"C:\Tools\"" becomes C:\Tools
                            // before printcomworker.exe is appended.
                            if (tmpPath.startsWith("\"")) {
                                tmpPath = tmpPath.substring(1, tmpPath.length() - 1);
                            }
                            cmdPath = tmpPath;
                            cmdArray.add(cmdPath + "\\printcomworker.exe");
                            cmdArray.add("-f");
                            cmdArray.add(dmsFile.getPDFPath());
                            cmdArray.add("-o");
                            cmdArray.add(dmsFile.getFilePath());
                            cmdArray.add("-c1");							
                        } catch (Exception e) {
                            try {
                                String tmpPath = reg.readHKLM("SOFTWARE\\WOW6432Node\\applord gmbh\\ecoDMS Printer", "InstallPath");
                                if (tmpPath.startsWith("\"")) {
                                    tmpPath = tmpPath.substring(1, tmpPath.length() - 1);
                                }
                                cmdPath = tmpPath;
                                cmdArray.add(cmdPath + "\\printcomworker.exe");
								cmdArray.add("-f");
								cmdArray.add(dmsFile.getPDFPath());
								cmdArray.add("-o");
								cmdArray.add(dmsFile.getFilePath());
								cmdArray.add("-c1");
                            } catch (Exception ex) {
                                MessageBox mbox = new MessageBox(m_xContext, m_xFrame.getContainerWindow());
                                mbox.showMessage("Error", "Bitte installieren Sie den ecoDMS Printer!");
								return;
                            }
                        }
                    } else {
                        // An unrecognized OS ends the save here, after the PDF and the document
                        // have already been stored.
                        MessageBox mbox = new MessageBox(m_xContext, m_xFrame.getContainerWindow());
                        mbox.showMessage("Error", "Cannot start printcomworker!");
                        return;
                    }

                    // Start printcomworker and wait for returning DocId
                    try {
                        String docid = null;
                        // Only a controlled file sends -id, so the worker updates the existing
                        // record instead of creating one.
                        if (dmsFile.isDMSControlled() == true)
						{
                            cmdArray.add("-id");
                            cmdArray.add(dmsFile.getDocId());
                        }
						
						ProcessBuilder pb = new ProcessBuilder(cmdArray);
						// The worker runs with its install directory as working directory.
						pb.directory(new File(cmdPath));
                        if (currentOS == OS_LINUX)
						{
							Map<String, String> env = pb.environment();
							// On Linux the library search path points at the install directory so
							// the worker can load libraries from there.
							env.put("LD_LIBRARY_PATH", "/opt/ecodms/ecodmsclient");
                        }
						// The worker's standard output is read to the end before waitFor().
						// Waiting first could block if the worker fills the pipe. Only lines
						// starting with "DOCID:" are used, and the last one wins. For example,
						// "DOCID:4711" gives "4711". A value of "-1" means no id, so the file
						// keeps its previous id and controlled state. Its error output goes to
						// the office's own, so that it never fills a pipe either.
						pb.redirectError(ProcessBuilder.Redirect.INHERIT);
						Process p = pb.start();
                        InputStream in = p.getInputStream();

                        BufferedReader stdInput = new BufferedReader(new InputStreamReader(in));

                        // read the output from the command
                        String s;

                        while ((s = stdInput.readLine()) != null) {
                            if (s.startsWith("DOCID:") == true) {
                                docid = s.substring(6);
                            }
                        }
                        stdInput.close();

                        // The exit value is only printed; the doc id read from the output alone
                        // decides what changes.
                        p.waitFor();
						
                        System.out.println("ExitValue: " + p.exitValue() + " DOCID: " + docid);
                        // Set docid if not -1
                        if (docid != null && docid.equals("-1") == false) {
                            dmsFile.setDocId(docid);
                            dmsFile.setDMSControlled(true);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, e);
                        MessageBox msg = new MessageBox(m_xContext, m_xFrame.getContainerWindow());
                        msg.showMessage("Error", e.getMessage());

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, e);
                        MessageBox msg = new MessageBox(m_xContext, m_xFrame.getContainerWindow());
                        msg.showMessage("Error", e.getMessage());
                    }
                } catch (IOException ex) {
                    Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
                    ex.printStackTrace();
                    try {
                        MessageBox mbox = new MessageBox(m_xContext, m_xFrame.getContainerWindow());
                        mbox.showMessage("Error", ex.getMessage());
                    } catch (com.sun.star.uno.Exception e) {
                        e.printStackTrace();
                    }
                } catch (com.sun.star.io.IOException ex) {
                    Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
                    ex.printStackTrace();
                    try {
                        MessageBox mbox = new MessageBox(m_xContext, m_xFrame.getContainerWindow());
                        mbox.showMessage("Error", ex.getMessage());
                    } catch (com.sun.star.uno.Exception e) {
                        e.printStackTrace();
                    }
                } catch (com.sun.star.uno.Exception ex) {
                    Logger.getLogger(ecoDMSAddon.class.getName()).log(Level.SEVERE, null, ex);
                    try {
                        MessageBox mbox = new MessageBox(m_xContext, m_xFrame.getContainerWindow());
                        mbox.showMessage("Error", ex.getMessage());
                    } catch (com.sun.star.uno.Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    // Runs on every exit from the try, including the early returns after a
                    // cancelled dialog or a missing worker.
                    m_xFrame.getContainerWindow().setEnable(true);
                }


            }
        };
	// The helper thread only posts the Runnable, so the save still runs on the Swing event thread
	// in a later event.
	new Thread(doRun) { public void run() { SwingUtilities.invokeLater(doRun); } }.start();
    }

    /**
     * Makes sure the current document has an entry, creating one with the default filter's
     * extension when none exists, then hands over to doDMSSave. This also runs on the Swing event
     * thread, and doDMSSave posts another Runnable, so the window is enabled again in this finally
     * block before the actual save disables it once more.
     */
    private void doSaveAs(URL aURL, PropertyValue[] aArguments) {
		System.out.println("DO SAVE AS");
        Runnable doRun = new Runnable() {

            public void run() {
				m_xFrame.getContainerWindow().setEnable(false);
                try {
					ecoDMSFile dmsFile;
					dmsFile = getCurrentDMSFile();
					if (dmsFile ==null)
					{
                            FileExtension ext = getDefaultFilter();
                            // With a default extension of "odt" the new file is created from
                            // ".odt". For a document that already has a location, doDMSSave's
                            // checkDocument replaces this entry, because the new file is not
                            // DMS-controlled.
                            dmsFile = new ecoDMSFile("." + ext.getExtension());
                            putCurrentDMSFile(dmsFile);
                    }
					 doDMSSave(false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    m_xFrame.getContainerWindow().setEnable(true);
                }
			}
		};	
		new Thread(doRun) { public void run() { SwingUtilities.invokeLater(doRun); } }.start();
    }

    /**
     * Status listeners are neither stored nor notified, so no state updates are sent for the
     * claimed commands.
     */
    public void addStatusListener(XStatusListener xControl,
            URL aURL) {
    }

    public void removeStatusListener(XStatusListener xControl,
            URL aURL) {
    }

    /**
     * The slave provider is supplied by the frame after registration as interceptor; queryDispatch
     * and doNormalCommand forward to it.
     */
    public XDispatchProvider getSlaveDispatchProvider() {
        return xDispatchProviderSlave;
    }

    public void setSlaveDispatchProvider(XDispatchProvider dispatchProvider) {
        xDispatchProviderSlave = dispatchProvider;
    }

    /**
     * The master provider is stored and returned on request.
     */
    public XDispatchProvider getMasterDispatchProvider() {
        return xDispatchProviderMaster;
    }

    public void setMasterDispatchProvider(XDispatchProvider dispatchProvider) {
        xDispatchProviderMaster = dispatchProvider;
    }
}
