// Stand-in for the workbench's browser support (host, not rebuilt), style bits as the workbench has
// them.
package org.eclipse.ui.browser;

import org.eclipse.ui.PartInitException;

public interface IWorkbenchBrowserSupport {
	int LOCATION_BAR = 1 << 1;
	int STATUS = 1 << 3;
	int AS_EDITOR = 1 << 5;

	IWebBrowser createBrowser(int style, String browserId, String name, String tooltip) throws PartInitException;
	boolean isInternalWebBrowserAvailable();
}
