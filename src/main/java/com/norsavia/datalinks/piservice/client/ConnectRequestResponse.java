/*
 * Builds the body of a connect request and decodes its status reply. The server name and a login
 * flag always go out, and the authentication fields follow only when the flag is set. The reply is
 * a status byte, plus an error string only on failure.
 */
package com.norsavia.datalinks.piservice.client;

import java.io.IOException;

public class ConnectRequestResponse extends RequestResponse {
    
    String piServer;
    boolean useLogin;
    int authType;
    
    String login;
    String password;
    String domain;
    
    public ConnectRequestResponse(String piServer, boolean useLogin, int authType, String login, String password, String domain) {
        
        this.piServer = piServer;
        this.useLogin = useLogin;
        this.authType = authType;
        
        this.login = login;
        this.password = password;
        this.domain = domain;
    }

    @Override
    public byte[] serializeRequest() throws IOException {
        
        BinaryOutputStream outStream = new BinaryOutputStream();
        
        outStream.writeString(piServer);
        // The reader uses this byte to know whether authType and three strings follow; when
        // useLogin is false the request ends here.
        outStream.writeInt8(useLogin ? 1 : 0);
        
        if (useLogin) {

            // authType travels as one byte, so only its low 8 bits survive.
            outStream.writeInt8(this.authType);
            outStream.writeString(this.login);
            outStream.writeString(this.password);
            outStream.writeString(this.domain);
        }
        
        return outStream.toBytes();
    }

    @Override
    public void deserializeResponse(byte[] data) throws IOException {
 
        BinaryInputStream ins = new BinaryInputStream(data);
        
        success = ins.getUInt8() != 0;
        if (!success) {
            // On success nothing follows the status byte, so errorMessage stays null.
            errorMessage = ins.getString();
        }
    }    
}
