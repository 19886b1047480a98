/*
 * Holds the display data for one peripheral group row: a title, an optional type, resource ids for
 * the left icon and the colour, and a check box state.
 */
package dm.beyond.beyondapp.custom.customListview;

public class GroupItemPeripheral {

    private String title;
    /**
     * No constructor sets this field; it stays null until setType is called.
     */
    private String type;
    private int leftIconResource;
    private int colorResource;
    /**
     * Boxed, so it stays null when the three-argument constructor is used; callers that read it
     * into a boolean must handle that case.
     */
    private Boolean checkBoxStatus;

    public GroupItemPeripheral(String title, int colorResource, int leftIconResource) {
        this.title = title;
        this.colorResource = colorResource;
        this.leftIconResource = leftIconResource;
    }

    public GroupItemPeripheral(String title, int colorResource, int leftIconResource,
                               Boolean checkBoxStatus) {
        this.title = title;
        this.colorResource = colorResource;
        this.leftIconResource = leftIconResource;
        this.checkBoxStatus = checkBoxStatus;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public int getLeftIconResource() {
        return leftIconResource;
    }
    public void setLeftIconResource(int leftIconResource) {
        this.leftIconResource = leftIconResource;
    }

    public int getColorResource() {return colorResource;}
    public void setColorResource(int colorResource) {this.colorResource = colorResource;}
    public Boolean getCheckBoxStatus() {return checkBoxStatus;}
    public void setCheckBoxStatus(Boolean checkBoxStatus) {this.checkBoxStatus = checkBoxStatus;}
}
