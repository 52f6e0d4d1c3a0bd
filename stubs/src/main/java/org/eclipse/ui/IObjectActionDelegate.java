// Stand-in for the workbench's object action delegate (host, not rebuilt): what the IDE calls on a
// popup-menu action of plugin.xml.
package org.eclipse.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public interface IObjectActionDelegate {
	void setActivePart(IAction action, IWorkbenchPart targetPart);
	void selectionChanged(IAction action, ISelection selection);
	void run(IAction action);
}
