// Stand-in for the workbench's browser support (host, not rebuilt). No page is rendered: each page
// opened prints one line (id, name, tooltip, style, URL), kept in opened. The host setting
// -Dhost.browser=none leaves no internal browser.
package org.eclipse.ui.internal.browser;

import java.util.List;
import java.util.Vector;

import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class WorkbenchBrowserSupport implements IWorkbenchBrowserSupport {
	public static final List<String> opened = new Vector<String>();
	private static final WorkbenchBrowserSupport instance = new WorkbenchBrowserSupport();

	public static WorkbenchBrowserSupport getInstance() {
		return instance;
	}

	public boolean isInternalWebBrowserAvailable() {
		return !"none".equals(System.getProperty("host.browser"));
	}

	public IWebBrowser createBrowser(int style, String browserId, String name, String tooltip) {
		return url -> {
			String line = "BROWSER id=" + browserId + " name=" + name + " tooltip=" + tooltip + " style=" + style
					+ " url=" + url;
			System.out.println(line);
			opened.add(line);
		};
	}
}
