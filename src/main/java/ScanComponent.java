/**
 * Component id and its DC and AC table selectors from a scan header.
 */
public final class ScanComponent {

	public int componentId;
	public int dcTable; 
	public int acTable;

}
