/*
 * Describes an app release offered for update: an int version code, a text description and the
 * address the APK is fetched from. All are plain fields with accessors.
 */
package cn.evtavio.bbs.core.models;

public class ClientVersion {
    private int versionCode;
    private String description;
    private String apk;            //apk地址

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getApk() {
        return apk;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }
}
