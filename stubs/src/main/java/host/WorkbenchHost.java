// Stand-in for the IDE that loads the plug-in (host, not rebuilt). It does what the IDE does when a
// user picks the plug-in's menu item on one object of the Remote Systems view: opens a window,
// builds the selected object, creates the action class by name (the IDE does so from plugin.xml),
// calls setActivePart, selectionChanged and run, and exits when run returns.
//
//   WorkbenchHost <action class> <kind> <connection> <host address> <user> <library> <file> <type> [subtype] [member]
//
// kind: data, logical, ddm (files), object (any other object, named by <file>), datamember or
// sourcemember (<member> of <file>). Dialogs are answered by host.Dialogs.
package host;

import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSObjectSubSystem;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDDMFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteDataMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteLogicalFile;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteObject;
import com.ibm.etools.iseries.subsystems.qsys.objects.QSYSRemoteSourceMember;
import com.ibm.etools.iseries.subsystems.qsys.objects.RemoteObjectContext;

import java.util.Arrays;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class WorkbenchHost {
	private static Shell window;

	public static void main(String[] args) throws Exception {
		window();
		Object action = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		run(action, Arrays.copyOfRange(args, 1, args.length));
		window.getDisplay().dispose();
	}

	/** The host window, opened on first use. */
	public static Shell window() {
		if (window == null || window.isDisposed()) {
			window = new Shell(Display.getDefault());
			window.setText("Remote Systems");
			window.setSize(800, 600);
			window.open();
			Dialogs.watch(window);
		}
		return window;
	}

	/** Runs the action on the one object that the arguments (from kind on) describe. */
	public static void run(Object action, String... selection) throws Exception {
		IAction menuItem = new Action(action.getClass().getSimpleName()) { };
		if (action instanceof IObjectActionDelegate) {
			((IObjectActionDelegate) action).setActivePart(menuItem, new IWorkbenchPart() { });
		}
		action.getClass().getMethod("selectionChanged", IAction.class, ISelection.class)
				.invoke(action, menuItem, new StructuredSelection(select(selection)));
		action.getClass().getMethod("run", IAction.class).invoke(action, menuItem);
	}

	/** The selected object that the arguments (from kind on) describe. */
	public static QSYSRemoteObject select(String... a) {
		RemoteObjectContext context = new RemoteObjectContext(new QSYSObjectSubSystem(a[1], a[2], a[3]));
		String library = a[4], file = a[5], type = a[6];
		String subType = a.length > 7 ? a[7] : "";
		String member = a.length > 8 ? a[8] : "";
		switch (a[0]) {
		case "data":
			return new QSYSRemoteDataFile(file, type, subType, library, member, context);
		case "logical":
			return new QSYSRemoteLogicalFile(file, type, subType, library, member, context);
		case "ddm":
			return new QSYSRemoteDDMFile(file, type, subType, library, member, context);
		case "object":
			return new QSYSRemoteObject(file, type, subType, library, member, context);
		case "datamember":
			return new QSYSRemoteDataMember(member, type, subType, library, file, context);
		case "sourcemember":
			return new QSYSRemoteSourceMember(member, type, subType, library, file, context);
		default:
			throw new IllegalArgumentException("unknown kind " + a[0]);
		}
	}
}
