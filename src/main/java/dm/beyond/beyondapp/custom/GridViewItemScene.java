/*
 * Holds the data for one scene tile in a grid: a name, a background value, an optional Scene or
 * readable name, a listener, and a header value picked from two alternatives. The header is
 * cached, not computed on read: updateHeader copies headerOn when headerStatus is true and
 * headerOff otherwise. Callers that change the status or either alternative must therefore call
 * updateHeader afterwards for getHeader to reflect the change.
 */
package dm.beyond.beyondapp.custom;

import dm.beyond.beyondapp.models.Scene;

public class GridViewItemScene {

    private final String name;
    private final int background;
    private int headerOn;
    private int headerOff;
    private int header;
    /**
     * Starts false, so the constructors that call updateHeader begin with headerOff as the header.
     */
    private boolean headerStatus = false;
    private Scene scene;
    private String readableName;
    private GridAdapter.SceneFragmentListener listener;

    /**
     * Does not call updateHeader, so header keeps its default of 0, which matches both
     * alternatives set here.
     */
    public GridViewItemScene(String name, int background) {
        this.name = name;
        this.background = background;
        headerOn = 0;
        headerOff = 0;
    }

    public GridViewItemScene(String name, int background, int headerOn, int headerOff, Scene scene,
                             GridAdapter.SceneFragmentListener listener) {
        this.name = name;
        this.background = background;
        this.headerOn = headerOn;
        this.headerOff = headerOff;
        this.scene = scene;
        this.listener = listener;
        updateHeader();
    }

    public GridViewItemScene(String name, int background, int headerOn, int headerOff,
                             String readableName) {
        this.name = name;
        this.background = background;
        this.headerOn = headerOn;
        this.headerOff = headerOff;
        this.readableName = readableName;
        updateHeader();
    }

    public GridAdapter.SceneFragmentListener getListener() {
        return listener;
    }

    public void setListener(GridAdapter.SceneFragmentListener listener) {
        this.listener = listener;
    }

    public String getReadableName() {
        return readableName;
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public int getBackground() {
        return background;
    }

    public String getName() {
        return name;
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

    public void setHeaderStatus(boolean headerStatus) {
        this.headerStatus = headerStatus;
    }

    public int getHeader() {
        return header;
    }

    /**
     * Example: with headerOn 5 and headerOff 7, the header is 7 while the status is false; after
     * setHeaderStatus(true) and another call here it becomes 5. A value passed to setHeader holds
     * only until the next call here.
     */
    public void updateHeader() {
        this.header = this.headerStatus ? this.headerOn : this.headerOff;
    }

    public void setHeader(int header) {
        this.header = header;
    }
}
