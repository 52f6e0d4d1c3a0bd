// Stand-in for the person at the screen (host, not rebuilt). Every dialog that opens is printed
// ("DIALOG title: message"). A dialog with buttons is kept in seen and answered from the queue of
// answers (-Dhost.answers=a,b,... or answer()): a text field takes the next answer and OK, or
// Cancel when none is left; otherwise the button named by the next answer is pressed, else the
// default button (OK, Yes).
package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Dialogs {
	public static final List<String> seen = new ArrayList<String>();
	private static final Deque<String> answers = new ArrayDeque<String>();
	private static final Set<Shell> handled = Collections.newSetFromMap(new WeakHashMap<Shell, Boolean>());

	public static void answer(String... replies) {
		answers.addAll(Arrays.asList(replies));
	}

	static void watch(Shell window) {
		for (String reply : System.getProperty("host.answers", "").split(",")) {
			if (!reply.isEmpty()) {
				answers.add(reply);
			}
		}
		Runnable tick = new Runnable() {
			public void run() {
				if (window.isDisposed()) {
					return;
				}
				for (Shell shell : window.getDisplay().getShells()) {
					if (shell != window && !shell.isDisposed() && shell.isVisible() && handled.add(shell)) {
						handle(shell);
					}
				}
				window.getDisplay().timerExec(50, this);
			}
		};
		window.getDisplay().timerExec(50, tick);
	}

	private static void handle(Shell shell) {
		List<Control> controls = new ArrayList<Control>();
		collect(shell, controls);
		StringBuilder message = new StringBuilder();
		List<Button> buttons = new ArrayList<Button>();
		Text text = null;
		for (Control control : controls) {
			if (control instanceof Label && !((Label) control).getText().isEmpty()) {
				message.append(message.length() > 0 ? " " : "").append(((Label) control).getText());
			} else if (control instanceof Button) {
				buttons.add((Button) control);
			} else if (control instanceof Text && ((Text) control).getEditable()) {
				text = (Text) control;
			}
		}
		String line = shell.getText() + ": " + message;
		System.out.println("DIALOG " + line);
		if (buttons.isEmpty()) {
			return;
		}
		seen.add(line);
		if (text != null) {
			String reply = answers.poll();
			if (reply != null) {
				System.out.println("ANSWER " + reply);
				text.setText(reply);
			}
			press(buttons, reply != null ? "OK" : "Cancel");
		} else if (answers.peek() != null && press(buttons, answers.peek())) {
			System.out.println("ANSWER " + answers.poll());
		} else {
			press(buttons, label(shell.getDefaultButton() != null ? shell.getDefaultButton() : buttons.get(0)));
		}
	}

	private static String label(Button button) {
		return button.getText().replace("&", "");
	}

	private static boolean press(List<Button> buttons, String name) {
		for (Button button : buttons) {
			if (label(button).equals(name)) {
				button.notifyListeners(SWT.Selection, new Event());
				return true;
			}
		}
		return false;
	}

	private static void collect(Composite parent, List<Control> controls) {
		for (Control control : parent.getChildren()) {
			controls.add(control);
			if (control instanceof Composite) {
				collect((Composite) control, controls);
			}
		}
	}
}
