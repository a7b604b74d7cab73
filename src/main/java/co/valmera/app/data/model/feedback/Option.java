package co.valmera.app.data.model.feedback;

/** One answer a feedback question offers; two options are the same when their ids are. */
public class Option {

    private int id;
    private String text;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Option && ((Option) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
