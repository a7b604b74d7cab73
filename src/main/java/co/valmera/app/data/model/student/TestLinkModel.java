package co.valmera.app.data.model.student;

/** Where a test is taken: an outside test site, the CMS web test, or the app's native test. */
public class TestLinkModel {

    private TestLink data;

    public TestLink getData() {
        return data;
    }

    public static class TestLink {
        private Integer onlineTestType;
        private Integer isNative;
        private String url;
        private String testId;
        private String cmsAccessToken;

        public Integer getOnlineTestType() {
            return onlineTestType;
        }

        public Integer getIsNative() {
            return isNative;
        }

        public String getUrl() {
            return url;
        }

        public String getTestId() {
            return testId;
        }

        public String getCmsAccessToken() {
            return cmsAccessToken;
        }
    }
}
