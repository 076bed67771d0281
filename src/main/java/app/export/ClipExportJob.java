/*
 * An export task that also carries a label string set through setLabel.
 */
package app.export;

public class ClipExportJob extends ExportTask {
	public String label;

	public void setLabel(String label) {
		this.label = label;
	}
}
