// Stand-in for the workbench's web browser preference (host, not rebuilt): the host setting
// -Dhost.browser=external chooses the external browser.
package org.eclipse.ui.internal.browser;

public class WebBrowserPreference {
	public static final int INTERNAL = 0;
	public static final int EXTERNAL = 1;

	public static int getBrowserChoice() {
		return "external".equals(System.getProperty("host.browser")) ? EXTERNAL : INTERNAL;
	}
}
