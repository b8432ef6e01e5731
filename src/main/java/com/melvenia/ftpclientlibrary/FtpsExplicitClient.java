package com.melvenia.ftpclientlibrary;

import java.io.IOException;

/**
 * FTPS with explicit TLS: the connection starts clear and AUTH TLS secures it before login.
 */
public class FtpsExplicitClient extends FtpClient {
    @Override
    protected void beforeLogin() throws FtpException {
        sendCommand("AUTH", "TLS");
        if (readReply().getCategory() != 2) {
            throw error(R.string.tls_refused);
        }
        try {
            secureControl();
        } catch (IOException e) {
            throw errorCause(R.string.cannot_connect_log, e);
        }
    }

    @Override
    protected void openSite(Site site) throws FtpException {
        super.openSite(site);
        protectDataChannel();
    }
}
