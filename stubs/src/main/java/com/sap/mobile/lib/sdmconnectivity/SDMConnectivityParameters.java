/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 * Where relative request paths go, and the user and password for Basic authentication.
 */
package com.sap.mobile.lib.sdmconnectivity;

public class SDMConnectivityParameters {

    private String baseUrl;
    private String userName;
    private String userPassword;

    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String value) { baseUrl = value; }
    public String getUserName() { return userName; }
    public void setUserName(String value) { userName = value; }
    public String getUserPassword() { return userPassword; }
    public void setUserPassword(String value) { userPassword = value; }
}
