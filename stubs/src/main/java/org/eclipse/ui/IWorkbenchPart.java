// Stand-in for a workbench part (host, not rebuilt).
package org.eclipse.ui;

public interface IWorkbenchPart {
}
