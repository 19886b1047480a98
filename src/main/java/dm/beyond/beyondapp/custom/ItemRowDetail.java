/*
 * Plain mutable holder for a list row: a title, a subtitle and left and right icon values. The
 * constructor sets them together, and the setters change them one at a time.
 */
package dm.beyond.beyondapp.custom;

public class ItemRowDetail {
    /**
     * Package-private, so classes in this package can read and write the fields without the
     * accessors.
     */
    String title;
    String subtitle;
    int iconleft;
    int iconright;

    public ItemRowDetail(String t,String s,int il,int ir) {
        title = t;
        subtitle = s;
        iconleft = il;
        iconright = ir;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getIconleft() {
        return iconleft;
    }

    public void setIconleft(int iconleft) {
        this.iconleft = iconleft;
    }

    public int getIconright() {
        return iconright;
    }

    public void setIconright(int iconright) {
        this.iconright = iconright;
    }
}
