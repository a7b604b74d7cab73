package co.valmera.app.data.model.student;

/** Where a student takes (or retakes) a test: a ProProfs url, a CMS web url, or a native CMS test id and token. */
public class TestLinkModel {

    private TestLink data;

    public TestLink getData() {
        return data;
    }

    public static class TestLink {
        private int onlineTestType;
        private String url;
        private Integer isNative;
        private String testId;
        private String cmsAccessToken;

        public int getOnlineTestType() {
            return onlineTestType;
        }

        public String getUrl() {
            return url;
        }

        public Integer getIsNative() {
            return isNative;
        }

        public String getTestId() {
            return testId;
        }

        public String getCmsAccessToken() {
            return cmsAccessToken;
        }
    }
}
