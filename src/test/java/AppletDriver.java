import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Scrollbar;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.concurrent.Callable;

/**
 * Hosts an applet through the stand-in host and drives its controls through the listeners that AWT
 * calls, on AWT's event thread.
 */
final class AppletDriver {
	final Applet applet;

	AppletDriver(String className, String... params) throws Exception {
		applet = AppletViewer.open(className, params);
	}

	/** Push the button with this label. */
	void click(String label) {
		Button button = null;
		for (Component c : applet.getComponents()) {
			if (c instanceof Button && ((Button) c).getLabel().equals(label)) button = (Button) c;
		}
		assertTrue(button != null, "no button " + label);
		ActionEvent event = new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label);
		run(() -> ((ActionListener) applet).actionPerformed(event));
	}

	void select(Choice choice, String item) {
		run(() -> {
			choice.select(item);
			((ItemListener) applet).itemStateChanged(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
		});
	}

	void slide(Scrollbar scrollbar, int value) {
		run(() -> {
			scrollbar.setValue(value);
			((AdjustmentListener) applet).adjustmentValueChanged(
					new AdjustmentEvent(scrollbar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
		});
	}

	/** Read a value on the event thread, between two paints. */
	<T> T read(Callable<T> value) {
		Object[] box = new Object[1];
		run(() -> {
			try {
				box[0] = value.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) box[0];
		return t;
	}

	/** Wait, at most boundMillis, until the condition holds. */
	void waitFor(String what, Callable<Boolean> condition, long boundMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + boundMillis;
		while (!read(condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** The applets share static fields, so each test stops and destroys its applet. */
	void close() {
		run(() -> {
			applet.stop();
			applet.destroy();
			((Window) applet.getParent()).dispose();
		});
	}

	static void run(Runnable r) {
		try {
			EventQueue.invokeAndWait(r);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
