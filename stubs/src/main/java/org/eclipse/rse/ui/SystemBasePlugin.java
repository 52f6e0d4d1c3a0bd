// Stand-in for RSE's UI plug-in (host, not rebuilt): the active workbench shell is the host window.
package org.eclipse.rse.ui;

import org.eclipse.swt.widgets.Shell;

import host.WorkbenchHost;

public class SystemBasePlugin {
	public static Shell getActiveWorkbenchShell() {
		return WorkbenchHost.window();
	}
}
