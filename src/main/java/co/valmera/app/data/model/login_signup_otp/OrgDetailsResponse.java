/*
 * Two-level wrapper that leads to OrganizationDetails. Either level is null when its key is
 * missing, so callers check each getter before going deeper.
 */
package co.valmera.app.data.model.login_signup_otp;

/** {"orgDetailsData": {"organizationDetails": {...}}}. */
public class OrgDetailsResponse {

    private OrgDetailsData orgDetailsData;

    public OrgDetailsData getOrgDetailsData() {
        return orgDetailsData;
    }

    public static class OrgDetailsData {
        private OrganizationDetails organizationDetails;

        public OrganizationDetails getOrganizationDetails() {
            return organizationDetails;
        }
    }
}
