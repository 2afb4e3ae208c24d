package com.telvivel.telvivel;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Looks a host name up on the thread that runs it. get() gives the address, or null while the
 * lookup is running or after it failed.
 */
public class DNSResolver implements Runnable {
    private final String domain;
    /**
     * Volatile so that a thread calling get() sees the address the lookup thread wrote.
     */
    private volatile InetAddress inetAddr;

    public DNSResolver(String domain) {
        this.domain = domain;
    }

    public void run() {
        try {
            inetAddr = InetAddress.getByName(domain);
        } catch (UnknownHostException e) {
            // A failed lookup also clears any address from an earlier run.
            inetAddr = null;
        }
    }

    public InetAddress get() {
        return inetAddr;
    }
}
