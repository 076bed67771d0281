/*
 * Immutable, serializable description of one third-party SDK. It is set once through the
 * nine-argument constructor and read back only through getters, with no setters or checks.
 */
package cn.norvofen.bigcaption.privacy;

import java.io.Serializable;

public class ThirdPartySdkInfo implements Serializable {
    private final String name;
    private final String company;
    private final String purpose;
    private final String scene;
    private final String personalInfo;
    private final String collectMethod;
    private final String officialWebsiteUrl;
    private final String privacyUrl;
    /**
     * Stored and returned as a plain string; nothing in this class loads or checks the class it
     * names.
     */
    private final String markerClass;

    /**
     * Arguments are kept as given in the order listed, so swapping two adjacent strings at a call
     * site still compiles but fills the wrong getter.
     */
    public ThirdPartySdkInfo(String name, String company, String purpose,
                             String scene, String personalInfo, String collectMethod,
                             String officialWebsiteUrl, String privacyUrl, String markerClass) {
        this.name = name;
        this.company = company;
        this.purpose = purpose;
        this.scene = scene;
        this.personalInfo = personalInfo;
        this.collectMethod = collectMethod;
        this.officialWebsiteUrl = officialWebsiteUrl;
        this.privacyUrl = privacyUrl;
        this.markerClass = markerClass;
    }

    public String getCollectMethod() {
        return collectMethod;
    }

    public String getCompany() {
        return company;
    }

    public String getMarkerClass() {
        return markerClass;
    }

    public String getName() {
        return name;
    }

    public String getOfficialWebsiteUrl() {
        return officialWebsiteUrl;
    }

    public String getPersonalInfo() {
        return personalInfo;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getScene() {
        return scene;
    }
}
