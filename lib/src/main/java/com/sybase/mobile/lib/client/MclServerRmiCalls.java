/*
 * Registers this device with the server's device management object, and removes that registration,
 * through remote calls. Each public method reads the server name, port, farm id and user name from
 * the library's configuration and sets a client timeout on a new request options object. It then
 * fills the inherited parameter list, calls execute, and reads the out parameters back by name
 * from that same list. Server error codes become MessagingClientException codes. On success the
 * connection properties are rewritten with the new activation code, or with an empty one after
 * deletion. Any MoException is logged and rethrown as a MessagingClientException with the same
 * error code.
 */
package com.sybase.mobile.lib.client;

import android.util.Log;

import com.sybase.mo.MessagingClientException;
import com.sybase.mo.MessagingClientLib;
import com.sybase.mo.MessagingClientMoObject;
import com.sybase.mo.MoException;
import com.sybase.mo.MoParam;
import com.sybase.mo.MoRequestOptions;

public class MclServerRmiCalls extends MessagingClientMoObject
{
    /* Constants */
        
    private static final int DM_RET_MMS_AUTHENTICATION_FAILED = 100;
    /**
     * Server result codes read back from the iErrorCode out parameter. The add path maps most of
     * them to client codes. 104 is mapped only by the delete path, and 106 is never mapped, so it
     * keeps the default client code.
     */
    private static final int DM_RET_MMS_COULD_NOT_REACH_SERVER = 101;
    private static final int DM_RET_TEMPLATE_NOT_FOUND = 102;
    private static final int DM_RET_AUTO_REGISTRATION_NOT_ENABLED = 103;
    private static final int DM_RET_REGISTRATION_NOT_FOUND = 104;
    private static final int DM_RET_DEVICE_REGISTERED_WITH_DIFFERENT_USER = 105;
    private static final int DM_RET_INVALID_ARGS = 106;
    private static final int DM_RET_USER_NAME_TOO_LONG = 107;
    private static final int DM_RET_USER_NAME_INVALID = 108;

    /* SUP DeviceManagement object/method names */
    
    public static String DEVICE_MANAGEMENT_OBJECT_NAME = "monet:DeviceManagement.dll:DeviceManagement";
    /**
     * Passed to execute together with the object name to choose which remote method runs.
     */
    public static String DEVICE_MANAGEMENT_ADD_DEVICE_REGISTRATION_METHOD = "AddDeviceRegistration";
    public static String DEVICE_MANAGEMENT_DELETE_DEVICE_REGISTRATION_METHOD = "DeleteDeviceRegistration";

    /* Private Functions */
    private String addDeviceRegistration(
            String sServerName,
            int iPort,
            String sFarmId,
            String sUserName,
            String sSUPPassword,
            boolean bIsWorkflowclient,
            MoRequestOptions requestOptions)
    throws MoException, MessagingClientException
    {
        // Returned unchanged (empty) if the response command is not 101 or the activation code
        // comes back as a non-string type.
        String sActivationCode = "";
        
        // The parameter list is shared object state, so it must be cleared first. Otherwise
        // parameters from an earlier call on this object would be sent again.
        clearParams();
        /* Data types: 0 = string, 7 = int, 2 = boolean */
        createParam("sServerName", 0,false,sServerName);
        // Type code 7 marks an int; iPort is boxed to fit the value argument.
        createParam("iPort", 7,false,iPort);
        createParam("sFarmId", 0,false,sFarmId);
        createParam("sUserName", 0,false,sUserName);
        createParam("sSUPPassword", 0,false,sSUPPassword);
        createParam("bIsWorkflowclient", 2,false,bIsWorkflowclient);
        
        /* Add out parameters */
        createParam("sActivationCode", 0,true,sActivationCode);
        createParam("iErrorCode", 7,true,0);
        createParam("sErrorMessage", 0,true,"");

        // Set on the caller's options object, so the setting persists on that object after this
        // call returns.
        requestOptions.setNoAuthRequest(true);
        
        // After execute, getCommand tells what kind of response came back. Only 101 is read for
        // out parameters; any other value returns the empty activation code without raising an
        // error.
        execute(requestOptions, DEVICE_MANAGEMENT_OBJECT_NAME, DEVICE_MANAGEMENT_ADD_DEVICE_REGISTRATION_METHOD);
        
        /* Retrieve the response parameters from the push */
        if (requestOptions.getCommand() == 101)
        {
            MoParam moParam;
            
            /* Get the Activation Code */
            moParam = m_oParamList.getParamByName("sActivationCode");
            // Each read checks the data type code first; on a mismatch the local default is kept
            // rather than calling the wrong getter.
            if (moParam.getDataType() == 0)
                sActivationCode = moParam.getString();

            /* Determine if there was a Registration Error */
            int iErrorCode = 0;
            String sErrorMessage = "";
            moParam = m_oParamList.getParamByName("iErrorCode");
            if (moParam.getDataType() == 7)
                iErrorCode = moParam.getInt();
            // Only positive codes count as failures here, while deletion treats any nonzero code
            // as a failure.
            if (iErrorCode > 0)
            {
                /* There was an Registration Error */
                String sServerErrorMessage = "";
                moParam = m_oParamList.getParamByName("sErrorMessage");
                if (moParam.getDataType() == 0)
                    sServerErrorMessage = moParam.getString();

                // Default client code for server codes not listed below. For example, server code
                // 106 keeps 14899 and an empty local text.
                int iExceptionErrorCode = 14899;
                switch (iErrorCode)
                {
                    case DM_RET_MMS_AUTHENTICATION_FAILED:
                        iExceptionErrorCode = 14814;
                        sErrorMessage = "MMS Authentication Failed";
                        break;
                    case DM_RET_MMS_COULD_NOT_REACH_SERVER:
                        iExceptionErrorCode = 14813;
                        sErrorMessage = "Could not reach MMS server";
                        break;
                    case DM_RET_TEMPLATE_NOT_FOUND:
                        iExceptionErrorCode = 14850;
                        sErrorMessage = "Auto registration template not found";
                        break;
                    case DM_RET_AUTO_REGISTRATION_NOT_ENABLED:
                        iExceptionErrorCode = 14851;
                        sErrorMessage = "Auto registration not enabled";
                        break;
                    case DM_RET_DEVICE_REGISTERED_WITH_DIFFERENT_USER:
                        iExceptionErrorCode = 14853;
                        sErrorMessage = "Auto registration - wrong user for device";
                        break;
                    case DM_RET_USER_NAME_TOO_LONG:
                        iExceptionErrorCode = 14854;
                        sErrorMessage = "Auto registration user name too long";
                        break;
                    case DM_RET_USER_NAME_INVALID:
                        iExceptionErrorCode = 14856;
                        sErrorMessage = "Auto registration user name contains invalid characters";
                        break;
                }

                // The server text is appended after the local text. Code 100 with server text
                // "denied" gives 14814 and "MMS Authentication Failed : denied". Code 106 with "x"
                // gives " : x".
                if (sServerErrorMessage.length() > 0) {
                    sErrorMessage += " : ";
                    sErrorMessage += sServerErrorMessage;
                }
                throw new MessagingClientException(
                        iExceptionErrorCode, sErrorMessage);
            }
        }
        
        // Reached only when no positive error code came back.
        return sActivationCode;
    }
    
    /* Public Functions */
    
    /**
     * Perform a SUP DeviceManagement::AddDeviceRegistration RMI call step.
     * 
     * @param  sSUPPassword  Password for the SUP server
     * @return void
     */
    public void addDeviceRegistration(
            String sSUPPassword, boolean bIsWorkflowclient)
            throws MessagingClientException
    {
        // Uses the default client timeout of 60.
        addDeviceRegistration(sSUPPassword, bIsWorkflowclient, 60);
    }

    /**
     * Perform a SUP DeviceManagement::AddDeviceRegistration RMI call step.
     * 
     * @param  sSUPPassword  Password for the SUP server
     * @param  iTimeout  request timeout, 60 if not set
     * @return void
     */
    public void addDeviceRegistration(
            String sSUPPassword, boolean bIsWorkflowclient, int iTimeout)
            throws MessagingClientException
    {
        /* Get the properties needed by this method */
        MessagingClientLib oMcl = MessagingClientLib.getInstance();
        // The same four values are passed back to setConnectionProperties, so the activation code
        // is stored alongside the exact connection it was issued for.
        String sServerName = (String) oMcl.
                getConfigProperty( 1);
        int iPort = (Integer) oMcl.
                getConfigProperty( 2);
        String sFarmId = (String) oMcl.
                getConfigProperty( 3);
        String sUserName = (String) oMcl.
                getConfigProperty( 10001);

        String sActivationCode = null;
        
        // Connection properties change only if the helper returns; any exception from it skips the
        // save below.
        try {
            MoRequestOptions oRequestOptions;
            oRequestOptions = new MoRequestOptions();
            // Applied per request; each call builds fresh options, so a timeout never carries over
            // between calls.
            oRequestOptions.setClientTimeout(iTimeout); 

            /* Call our helper function to do the work */
            sActivationCode = addDeviceRegistration(
                    sServerName, iPort, sFarmId,
                    sUserName, sSUPPassword, bIsWorkflowclient,
                    oRequestOptions);
            
            /* Save the returned activation code with the connection properties */
            oMcl.setConnectionProperties(
                    sServerName, iPort, sFarmId,
                    sUserName, sActivationCode);
        }
        catch (MoException ex)
        {
            // Logged at level 1 and wrapped with the same error code. A MessagingClientException
            // thrown by the helper for a server error passes through without being logged here.
            oMcl.log("MclServerRmiCalls.addDeviceRegistration failed.  Ex: " + ex.toString(),
                1);
            throw new MessagingClientException(
                ex.getErrorCode(), ex.toString());
        }
    }

    public void deleteDeviceRegistration()
    throws MessagingClientException
    {
        // Uses the default client timeout of 60.
        deleteDeviceRegistration(60);
    }
    
    public void deleteDeviceRegistration(int iTimeout)
    throws MessagingClientException
    {
        
        try {
            // No input parameters are sent for deletion; only the two out parameters are
            // registered so the response can fill them.
            clearParams();
            
            /* Add out parameters */
            createParam("iErrorCode", 7,true,0);
            createParam("sErrorMessage", 0,true,"");
            
            /* Get the properties needed by this method */
            MessagingClientLib oMcl = MessagingClientLib.getInstance();
            // These config values are read only to rewrite the connection properties after the
            // server reports success.
            String sServerName = (String) oMcl.
                    getConfigProperty( 1);
            int iPort = (Integer) oMcl.
                    getConfigProperty( 2);
            String sFarmId = (String) oMcl.
                    getConfigProperty( 3);
            String sUserName = (String) oMcl.
                    getConfigProperty( 10001);
            
            MoRequestOptions oRequestOptions;
            oRequestOptions = new MoRequestOptions();
            oRequestOptions.setClientTimeout(iTimeout); 
            
            /* Call the SUP code to do the actual de-registration work */
            execute(oRequestOptions, 
                    DEVICE_MANAGEMENT_OBJECT_NAME, DEVICE_MANAGEMENT_DELETE_DEVICE_REGISTRATION_METHOD);
            
            /* Retrieve the response parameters from the push */
            if (oRequestOptions.getCommand() == 101)
            {
                MoParam moParam;
                
                /* Determine if there was an error during the de-registration work */
                int iErrorCode = 0;
                String sErrorMessage = "";
                // Without a command of 101, none of the checks below run and the method returns
                // normally.
                moParam = m_oParamList.getParamByName("iErrorCode");
                if (moParam.getDataType() == 7)
                    iErrorCode = moParam.getInt();
                // Any nonzero code, negative included, is treated as a failure.
                if (iErrorCode != 0)
                {
                    /* Map the SUP error */
                    moParam = m_oParamList.getParamByName("sErrorMessage");
                    if (moParam.getDataType() == 0)
                        sErrorMessage = moParam.getString();
    
                    // Only 104 gets its own client code, 14852; all others become 14899. The
                    // server text is used as is with no local prefix, so it may be empty.
                    int iExceptionErrorCode = 14899;
                    if (iErrorCode == DM_RET_REGISTRATION_NOT_FOUND)
                        iExceptionErrorCode = 14852;
    
                    throw new MessagingClientException(
                            iExceptionErrorCode, sErrorMessage);
                }
                
                /* De-registration work is done */
    
                /* Set the connection to no activation code */
                try
                {
                    // Keeps the same server, port, farm and user but stores an empty activation
                    // code. A MessagingClientException from this step is logged at debug level and
                    // swallowed, so deletion still completes.
                    oMcl.setConnectionProperties(
                            sServerName, iPort, sFarmId,
                            sUserName, "");
                }
                catch (MessagingClientException x) {
                    /* Expected here; logged and ignored */
                    Log.d("MclServerRmiCalls", "Expected exception at setting connection properties", x);
                }
            }
        }
        catch (MoException ex)
        {
            // Same wrapping as the add path: logged at level 1 and rethrown with the MoException's
            // error code and text.
            MessagingClientLib.getInstance().
                log("MclServerRmiCalls.deleteDeviceRegistration failed.  Ex: " + ex.toString(),
                1);
            throw new MessagingClientException(
                ex.getErrorCode(), ex.toString());
        }
    }
}
