package co.valmera.app.data.model.liveClasses;

import java.util.ArrayList;

/** One page of a live-class list (assignees, recording folders); hasMore tells whether another page follows. */
public class LiveListResponse<T> {

    private ArrayList<T> data;
    private boolean hasMore;

    public ArrayList<T> getData() {
        return data;
    }

    public boolean getHasMore() {
        return hasMore;
    }
}
