/*
 * Holds one grid tile's name, background, and on and off header resources, plus a header value
 * derived from headerStatus.
 */
package dm.beyond.beyondapp.custom;

public class GridViewItem implements java.io.Serializable {

    private final String name;
    private final int background;
    private int header;
    private int headerOn;
    private int headerOff;
    private String readableName;
    private boolean headerStatus = false;

    /**
     * This constructor never calls updateHeader, so header stays 0 until updateHeader or setHeader
     * is called.
     */
    public GridViewItem(String name, int background) {
        this.name = name;
        this.background = background;
        this.headerOn = 0;
        this.headerOff = 0;
    }

    public GridViewItem(String itemName, int backgroundId, int headerOn, int headerOff) {
        this.name = itemName;
        this.background = backgroundId;

        this.headerOn = headerOn;
        this.headerOff = headerOff;
        updateHeader();
    }

    public GridViewItem(String itemName, int backgroundId, int headerOn, int headerOff, String readableName) {
        this.name = itemName;
        this.background = backgroundId;

        this.headerOn = headerOn;
        this.headerOff = headerOff;

        this.readableName = readableName;

        updateHeader();
    }

    public String getReadableName() {
        return readableName;
    }

    public int getBackground() {
        return background;
    }

    public String getName() {
        return this.name;
    }

    public int getHeaderOn() {
        return headerOn;
    }

    public void setHeaderOn(int headerOn) {
        this.headerOn = headerOn;
    }

    public int getHeaderOff() {
        return headerOff;
    }

    public void setHeaderOff(int headerOff) {
        this.headerOff = headerOff;
    }

    public boolean isHeaderStatus() {
        return headerStatus;
    }

    /**
     * Changing the status does not recompute header; call updateHeader afterwards.
     */
    public void setHeaderStatus(boolean headerStatus) {
        this.headerStatus = headerStatus;
    }

    public int getHeader() {
        return header;
    }

    public void updateHeader() {
        // With headerOn 5 and headerOff 7, a false status gives 7 and a true status gives 5. The
        // constructors run this while the status is still false, so header starts as headerOff.
        header = headerStatus ? headerOn : headerOff;
    }

    public void setHeader(int header) {
        this.header = header;
    }
}
