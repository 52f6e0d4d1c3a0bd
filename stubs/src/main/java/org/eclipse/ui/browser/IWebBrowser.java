// Stand-in for a workbench web browser (host, not rebuilt).
package org.eclipse.ui.browser;

import java.net.URL;

import org.eclipse.ui.PartInitException;

public interface IWebBrowser {
	void openURL(URL url) throws PartInitException;
}
