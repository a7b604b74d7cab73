package co.valmera.app.data.model.chatV2;

/** An interest category (community group) a user can join; two categories are the same when their ids are. */
public class Category {

    private int id;
    private String name;
    private boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Category && ((Category) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
