/*
 * A plain stand-in for the applet host (appletviewer or a browser's Java plug-in), which JDK 17
 * does not ship. It does a host's part and no more: it creates the applet, hands it its
 * parameters, document base and images, shows it in a window and calls init() and start();
 * closing the window calls stop() and destroy().
 *
 *   java -cp target/classes stubs/AppletViewer.java MazeApplet [name=value ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletViewer implements AppletStub, AppletContext {
	static final int WIDTH = 620, HEIGHT = 440;

	final Map<String, String> params = new HashMap<>();
	final URL base;
	boolean active;

	AppletViewer(Class<?> appletClass, String[] args) {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) params.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		// The folder or jar that the applet class was loaded from.
		base = appletClass.getProtectionDomain().getCodeSource().getLocation();
	}

	/**
	 * Create the applet named className, show it in a window, and call init() and start().
	 * @param args name=value parameters of the applet
	 */
	public static Applet open(String className, String... args) throws Exception {
		Class<?> appletClass = Class.forName(className);
		Applet applet = (Applet) appletClass.getDeclaredConstructor().newInstance();
		AppletViewer viewer = new AppletViewer(appletClass, args);
		applet.setStub(viewer);

		Frame frame = new Frame(className);
		frame.setLayout(null);
		applet.setVisible(false);
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				viewer.active = false;
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		// createImage in init needs a displayable component.
		frame.setVisible(true);
		Insets in = frame.getInsets();
		frame.setSize(WIDTH + in.left + in.right, HEIGHT + in.top + in.bottom);
		applet.setBounds(in.left, in.top, WIDTH, HEIGHT);

		applet.init();
		applet.setVisible(true);
		frame.validate();
		viewer.active = true;
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws Exception {
		String[] params = new String[args.length - 1];
		System.arraycopy(args, 1, params, 0, params.length);
		open(args[0], params);
	}

	/* ------ AppletStub ------ */

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	/* ------ AppletContext ------ */

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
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
