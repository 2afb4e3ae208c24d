/*
 * Checks whether the device can reach the network, optionally confirming it by resolving the
 * site's host name on a helper thread within a time limit the caller gives. The shared static
 * check_dns_required flag caches the result of that DNS probe: a success clears it so later calls
 * skip the probe, and a failure, an exception or a MainActivity page error sets it again. The
 * class also holds override_url, which NotificationActivity fills and MainActivity.onCreate reads
 * and clears.
 */
package com.telvivel.telvivel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;

public class Config {

    public final static String application_version = "1";

    public static String LastUrl="";
    public static String override_url="";
    /**
     * True makes the next call with a non-zero timeout run the DNS probe; it starts true, so the
     * first such check probes.
     */
    public static Boolean check_dns_required = true;

    /**
     * Returns false when no network is active or connecting, and true on connectivity alone when
     * timeout is 0. Otherwise it returns true when the probe is not required or yields a non-null
     * address. Timeout is in milliseconds; MainActivity passes 10000.
     */
    public static Boolean isNetworkAvailable(final Context context, final int timeout) {

        try{
            final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                if(timeout != 0 ){
                    try{
                        if( check_dns_required ){
                            DNSResolver dnsRes = new DNSResolver("www.car.example");
                            Thread t = new Thread(dnsRes);
                            t.start();
                            // join waits at most timeout ms and does not stop the resolver thread;
                            // the address is read right after it returns, whether or not the
                            // lookup has finished.
                            t.join(timeout);
                            InetAddress inetAddr = dnsRes.get();
                            if (inetAddr != null) {
                                check_dns_required = false;
                                return true;
                            }else{
                                check_dns_required = true;
                                return false;
                            }
                        }else{
                            return true;
                        }

                    } catch (Exception e) {
                        check_dns_required = true;
                        return false;
                    }
                }else{
                    return true;
                }

            } else if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {

                if(timeout != 0 ){
                    try{
                        if( check_dns_required ){
                            DNSResolver dnsRes = new DNSResolver("www.car.example");
                            Thread t = new Thread(dnsRes);
                            t.start();
                            t.join(timeout);
                            InetAddress inetAddr = dnsRes.get();
                            if (inetAddr != null) {
                                check_dns_required = false;
                                return true;
                            }else{
                                check_dns_required = true;
                                return false;
                            }
                        }else{
                            return true;
                        }

                    } catch (Exception e) {
                        check_dns_required = true;
                        return false;
                    }
                }else{
                    return true;
                }
            }else{
                check_dns_required = true;
                return false;
            }

        }catch (Exception ex) {
            // An exception, such as one from a missing connectivity service, reports offline and
            // re-arms the probe.
            check_dns_required = true;
            return false;
        }

        }


}
