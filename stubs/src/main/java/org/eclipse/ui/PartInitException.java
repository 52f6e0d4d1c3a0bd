// Stand-in for the workbench's part init exception (host, not rebuilt).
package org.eclipse.ui;

public class PartInitException extends Exception {
	public PartInitException(String message) {
		super(message);
	}
}
