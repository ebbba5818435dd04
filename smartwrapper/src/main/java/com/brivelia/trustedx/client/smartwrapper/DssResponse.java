/*
 * Read-only view of a result: major code, minor code and message.
 */
package com.brivelia.trustedx.client.smartwrapper;

public interface DssResponse {

    public abstract String getResultMajor();

    public abstract String getResultMinor();

    public abstract String getResultMessage();

}
