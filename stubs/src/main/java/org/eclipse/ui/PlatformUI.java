// Stand-in for the workbench's entry point (host, not rebuilt).
package org.eclipse.ui;

import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;

public class PlatformUI {
	public static IWorkbench getWorkbench() {
		return WorkbenchBrowserSupport::getInstance;
	}
}
