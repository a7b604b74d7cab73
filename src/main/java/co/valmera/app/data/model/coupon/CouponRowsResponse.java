package co.valmera.app.data.model.coupon;

import java.util.List;

/** Plain rows around one coupon (its courses, students, uses or edit history), or the courses and students to pick from. */
public class CouponRowsResponse {
    public List<Row> data;

    public static class Row {
        public Integer id;
        public String title;
        public String subtitle;
    }
}
