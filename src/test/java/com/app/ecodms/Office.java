/*
 * Starts and drives a private LibreOffice process for the tests over a UNO socket bridge. The
 * constructor optionally starts an Xvfb screen and starts soffice on a throwaway profile under a
 * temp folder. It then installs target/dmsaddon.oxt through the extension manager and terminates
 * and restarts soffice so the extension is active, after which context and desktop point at the
 * running office. Tests load documents, query or dispatch commands on their frames and watch the
 * archive folder. Close ends the office, kills the remaining processes and deletes the temp
 * folder.
 */
package com.app.ecodms;

import com.sun.star.beans.NamedValue;
import com.sun.star.beans.PropertyValue;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.deployment.XExtensionManager;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.task.XInteractionApprove;
import com.sun.star.task.XInteractionContinuation;
import com.sun.star.task.XInteractionHandler;
import com.sun.star.task.XInteractionRequest;
import com.sun.star.ucb.XCommandEnvironment;
import com.sun.star.ucb.XProgressHandler;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XURLTransformer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A LibreOffice of the tests' own: a fresh profile with target/dmsaddon.oxt installed, headless or
 * in a window under Xvfb, whose stand-in worker files into {@link #archive}.
 */
class Office implements AutoCloseable {

    /**
     * Temp folder that holds the profile, the soffice log, test documents and the archive; close
     * removes it.
     */
    final Path dir;
    /**
     * Not created here. It appears only once something is filed, which filedIds and delete allow
     * for.
     */
    final Path archive;
    /**
     * Both are replaced on each start, so values fetched before the restart in the constructor
     * belong to a terminated office.
     */
    XComponentContext context;
    XDesktop desktop;
    private final boolean headless;
    /**
     * Started processes in start order, with Xvfb first when present and the current soffice last;
     * terminate removes and ends only the last one.
     */
    private final List<Process> processes = new ArrayList<Process>();
    /**
     * Stays null when headless, so start sets no DISPLAY.
     */
    private String display;

    Office(boolean headless) throws Exception {
        this.headless = headless;
        dir = Files.createTempDirectory("office");
        archive = dir.resolve("archive");
        if (!headless) {
            // With -displayfd 1, Xvfb picks a free display number and writes it to its standard
            // output. A colon is put in front of it to form the display name.
            Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24").start();
            processes.add(xvfb);
            display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
        }
        try {
            start();
            Object manager = context.getValueByName("/singletons/com.sun.star.deployment.ExtensionManager");
            XExtensionManager extensions = UnoRuntime.queryInterface(XExtensionManager.class, manager);
            // Installed in the user scope of the profile. The Approver accepts license and other
            // prompts that would otherwise stop a non-interactive install.
            extensions.addExtension(Paths.get("target", "dmsaddon.oxt").toUri().toString(), new NamedValue[0],
                    "user", extensions.createAbortChannel(), new Approver());
            // LibreOffice takes up the extension's toolbar and handler as a user's next start does.
            terminate();
            start();
        } catch (Exception e) {
            // Ends whatever has started so far and removes the temp folder before rethrowing.
            close();
            throw e;
        }
    }

    /** Says yes to the install's questions, as a user installing the extension does. */
    private static class Approver implements XCommandEnvironment, XInteractionHandler {

        public XInteractionHandler getInteractionHandler() {
            return this;
        }

        public XProgressHandler getProgressHandler() {
            // No progress is reported during the install.
            return null;
        }

        public void handle(XInteractionRequest request) {
            // Every approve continuation offered is selected; requests without one are left
            // unanswered.
            for (XInteractionContinuation continuation : request.getContinuations()) {
                XInteractionApprove approve = UnoRuntime.queryInterface(XInteractionApprove.class, continuation);
                if (approve != null) {
                    approve.select();
                }
            }
        }
    }

    private void start() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port, which is released again so soffice can
        // accept on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // --norestore and --nodefault keep recovery and the start center from opening windows. The
        // profile under dir keeps the user's own profile untouched.
        ProcessBuilder pb = new ProcessBuilder("soffice", headless ? "--headless" : "--nologo", "--norestore",
                "--nodefault", "-env:UserInstallation=" + dir.resolve("profile").toUri(),
                "--accept=socket,host=localhost,port=" + port + ";urp;");
        // The office's environment names the archive folder that the tests inspect.
        pb.environment().put("DMS_ARCHIVE", archive.toString());
        if (display != null) {
            pb.environment().put("DISPLAY", display);
        }
        // Output is appended because start runs twice per Office and both runs share one log.
        pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("soffice.log").toFile()));
        processes.add(pb.start());
        XUnoUrlResolver resolver = UnoRuntime.queryInterface(XUnoUrlResolver.class,
                Bootstrap.createInitialComponentContext(null).getServiceManager().createInstanceWithContext(
                        "com.sun.star.bridge.UnoUrlResolver", null));
        // soffice needs time to open its socket, so connecting is retried every 500 ms. After 121
        // failed tries, about 60 seconds, the last NoConnectException is thrown.
        for (int i = 0; ; i++) {
            try {
                context = UnoRuntime.queryInterface(XComponentContext.class, resolver.resolve(
                        "uno:socket,host=localhost,port=" + port + ";urp;StarOffice.ComponentContext"));
                break;
            } catch (com.sun.star.connection.NoConnectException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        // Everything created afterwards, including the loader used by load, goes through this
        // context.
        desktop = UnoRuntime.queryInterface(XDesktop.class, create("com.sun.star.frame.Desktop"));
    }

    Object create(String service) throws com.sun.star.uno.Exception {
        XMultiComponentFactory manager = context.getServiceManager();
        return manager.createInstanceWithContext(service, context);
    }

    XComponent load(String url) throws Exception {
        XComponentLoader loader = UnoRuntime.queryInterface(XComponentLoader.class, desktop);
        // The _blank target opens each document in a new frame with its own window.
        return loader.loadComponentFromURL(url, "_blank", 0, new PropertyValue[0]);
    }

    static XFrame frame(XComponent document) {
        return UnoRuntime.queryInterface(XModel.class, document).getCurrentController().getFrame();
    }

    static PropertyValue property(String name, Object value) {
        PropertyValue property = new PropertyValue();
        property.Name = name;
        property.Value = value;
        return property;
    }

    /** The dispatch that the document's window finds for the command. */
    XDispatch queryDispatch(XComponent document, String command) throws Exception {
        URL[] url = { new URL() };
        url[0].Complete = command;
        // parseStrict fills in, from Complete alone, the protocol, path and other parts that
        // dispatch providers match on.
        UnoRuntime.queryInterface(XURLTransformer.class, create("com.sun.star.util.URLTransformer")).parseStrict(url);
        // An empty target and zero flags look the command up on this frame. A null result means
        // nothing handles it.
        return UnoRuntime.queryInterface(XDispatchProvider.class, frame(document)).queryDispatch(url[0], "", 0);
    }

    /** Dispatches the command on the document's window, as its toolbar button or key does. */
    void dispatch(XComponent document, String url, PropertyValue... arguments) throws Exception {
        XDispatchHelper helper = UnoRuntime.queryInterface(XDispatchHelper.class,
                create("com.sun.star.frame.DispatchHelper"));
        // The helper's result is ignored, so tests check the command's effects instead.
        helper.executeDispatch(UnoRuntime.queryInterface(XDispatchProvider.class, frame(document)), url, "", 0,
                arguments);
    }

    /** Runs xdotool on the office's screen, as a user's keys; false when it has not ended in a minute. */
    boolean xdotool(String... arguments) throws Exception {
        List<String> command = new ArrayList<String>(List.of(arguments));
        // Needs the Xvfb display, so it only works on an Office built with headless set to false.
        command.add(0, "xdotool");
        ProcessBuilder pb = new ProcessBuilder(command).inheritIO();
        pb.environment().put("DISPLAY", display);
        Process xdotool = pb.start();
        if (!xdotool.waitFor(60, TimeUnit.SECONDS)) {
            // A process still running after 60 seconds is killed and counted as a failure;
            // otherwise exit status 0 means success.
            xdotool.destroyForcibly();
            return false;
        }
        return xdotool.exitValue() == 0;
    }

    /** The ids filed in the archive so far. */
    List<String> filedIds() throws Exception {
        if (!Files.exists(archive)) {
            return List.of();
        }
        try (Stream<Path> ids = Files.list(archive)) {
            // Sorted names make the list comparable with List.of in assertions.
            return ids.map(id -> id.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /** Waits up to a minute for the file, as the extension files in the background. */
    static boolean waitFor(Path file) throws InterruptedException {
        // Polls every 100 ms, up to 600 times.
        for (int i = 0; i < 600 && !Files.exists(file); i++) {
            Thread.sleep(100);
        }
        return Files.exists(file);
    }

    static void close(XComponent document) throws Exception {
        // Passing true hands closing to whoever vetoes it, instead of throwing, when the document
        // is in use.
        UnoRuntime.queryInterface(XCloseable.class, document).close(true);
    }

    /** Deletes the file, or the folder with all it holds, if it is there. */
    static void delete(Path path) throws Exception {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                // Reverse order puts every entry before its parent folder, so each folder is
                // already empty when it is deleted.
                for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(file);
                }
            }
        }
    }

    private void terminate() throws Exception {
        try {
            desktop.terminate();
        } catch (com.sun.star.lang.DisposedException e) {
            // The connection went down with the office.
        } finally {
            // The last process is the current soffice. It is removed even when terminate failed,
            // so close does not end it twice.
            Process office = processes.remove(processes.size() - 1);
            office.waitFor(30, TimeUnit.SECONDS);
            // Killing the remaining child processes after the wait keeps none of them holding the
            // profile or the port.
            office.descendants().forEach(ProcessHandle::destroyForcibly);
        }
    }

    @Override
    public void close() throws Exception {
        try {
            // Runs first so the office can shut down normally before the remaining processes, such
            // as Xvfb, are killed.
            terminate();
        } finally {
            for (Process process : processes) {
                process.destroyForcibly().waitFor();
            }
            // Deletion comes last, after every process that could hold files in dir has ended.
            delete(dir);
        }
    }

}
