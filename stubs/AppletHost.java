/*
 * Host stand-in for a browser or appletviewer, which do not run here. It plays the browser's part
 * and no more: it reads the first applet tag of a page (code, width, height and its params), gives
 * the applet an AppletStub and an AppletContext, puts it in a Frame of that size, calls init, shows
 * the Frame once init has returned, calls start, and exits when the window is closed.
 *
 * Start: java -cp target/classes stubs/AppletHost.java web/index.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub, AppletContext {

    private static final Pattern TAG = Pattern.compile("<\\s*(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final Map<String, String> params = new HashMap<>();
    private final URL documentBase;
    public Applet applet;
    public Frame frame;

    private AppletHost(URL documentBase) {
        this.documentBase = documentBase;
    }

    /**
     * Reads the page, makes the applet that its applet tag names, puts it in a Frame, calls init,
     * shows the Frame as a browser does once init has returned, and calls start.
     */
    public static AppletHost open(String page) throws Exception {
        File file = new File(page).getAbsoluteFile();
        AppletHost host = new AppletHost(file.getParentFile().toURI().toURL());
        Map<String, String> tag = null;
        Matcher matcher = TAG.matcher(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
        while (matcher.find()) {
            Map<String, String> attributes = attributes(matcher.group(2));
            if (matcher.group(1).equalsIgnoreCase("applet")) {
                if (tag != null) {
                    break;
                }
                tag = attributes;
            } else if (tag != null && attributes.containsKey("name")) {
                host.params.put(attributes.get("name").toLowerCase(), attributes.get("value"));
            }
        }
        if (tag == null || tag.get("code") == null) {
            throw new Exception("No applet tag with a code attribute in " + page);
        }
        String code = tag.get("code").replaceAll("\\.class$", "");
        Dimension size = new Dimension(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height")));
        host.applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        host.applet.setStub(host);
        host.applet.setSize(size);
        host.applet.setPreferredSize(size);
        host.frame = new Frame(code);
        host.frame.add(host.applet);
        host.frame.pack();
        host.applet.init();
        host.applet.validate();
        host.frame.setVisible(true);
        host.applet.start();
        return host;
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find()) {
            String value = matcher.group(3) != null ? matcher.group(3)
                    : matcher.group(4) != null ? matcher.group(4) : matcher.group(5);
            attributes.put(matcher.group(1).toLowerCase(), value);
        }
        return attributes;
    }

    public static void main(String[] args) throws Exception {
        AppletHost host = open(args.length > 0 ? args[0] : "web/index.html");
        host.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return documentBase;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
        System.out.println(status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
