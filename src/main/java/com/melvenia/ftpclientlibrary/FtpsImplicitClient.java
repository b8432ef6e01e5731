package com.melvenia.ftpclientlibrary;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * FTPS with implicit TLS: the control connection speaks TLS from its first byte.
 */
public class FtpsImplicitClient extends FtpClient {
    @Override
    protected void connectControl(InetSocketAddress address) throws IOException {
        super.connectControl(address);
        secureControl();
    }

    @Override
    protected void openSite(Site site) throws FtpException {
        super.openSite(site);
        protectDataChannel();
    }
}
