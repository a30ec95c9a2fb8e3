/*
 * Holds one telehealth site entry: id, site name, URL, an encryption flag and a key. The flag and
 * key are set independently, so nothing here requires a key when encryption is on.
 */
package com.cyrobex.tdlink.bm.model;

public class TeleHealthSystemUrl {
    private int mId;
    private String mSiteName;
    private String mUrl;
    private boolean mEncryption;
    /**
     * Stored and returned by reference, so later changes to the caller's array are visible here.
     */
    private byte[] mEncryptionKey;

    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }

    public int getId() {
        return mId;
    }

    public String getSiteName() {
        return mSiteName;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isEncryption() {
        return mEncryption;
    }

    public void setEncryption(boolean encryption) {
        mEncryption = encryption;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        mEncryptionKey = encryptionKey;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setSiteName(String siteName) {
        mSiteName = siteName;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
