// Stand-in for the workbench (host, not rebuilt).
package org.eclipse.ui;

import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public interface IWorkbench {
	IWorkbenchBrowserSupport getBrowserSupport();
}
